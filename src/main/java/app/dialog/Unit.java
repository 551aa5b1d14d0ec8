package app.dialog;

// A shot or thrown effect: the player's projectile (Sprite2) or an enemy's effect (Actor)
public final class Unit {
    protected int type;
    // World position; lastX/lastY: the position of the previous tick
    protected int x;
    protected int y;
    protected int lastX;
    protected int lastY;
    protected int screenX;
    protected int screenY;
    // Direction of travel: true = towards +x
    protected boolean facingRight;
    // False once the shot has hit
    protected boolean alive;
    protected Rect bounds;

    public Unit(int type) {
        this.type = type;
        this.alive = true;
        // The 20x20 box is placed by updateScreenPos so that x, y is its bottom centre.
        this.bounds = new Rect(0, 0, 20, 20);
    }

    // Spawns the shot at a world position
    protected final void setPosition(boolean facingRight, int x, int y) {
        this.facingRight = facingRight;
        this.x = x;
        this.y = y;
        // last equals the spawn point, so a check right after spawning tests only that point.
        this.lastX = x;
        this.lastY = y;
        updateScreenPos();
    }

    // Per-tick motion of the types no scene moves itself
    protected final void step() {
        switch (this.type) {
            case 1:
            case 2:
                // player's air gun and thrown shot: straight ahead
                this.x += this.facingRight ? 20 : -20;
                break;
            case 12:
                // boss stage: the player shoots upwards
                this.y -= 20;
                break;
            case 15:
                // boss stage: dropped by the boss
                this.y += 8;
                break;
            default:
                // moved by StageScene
                break;
        }
        updateScreenPos();
    }

    protected final void updateScreenPos() {
        // The screen position leaves out cameraShift. draw subtracts it.
        this.screenX = this.x + DialogScreen.bannerViewport.x;
        this.screenY = this.y + DialogScreen.bannerViewport.y;
        this.bounds.setPosition(this.x - 10, this.y - 20);
    }

    // True if the bottom of the shot met a floor, wall or deadly tile since the last tick
    protected final boolean collidesDown() {
        return hitsTile(0);
    }

    // Same for the top of the shot
    protected final boolean collidesUp() {
        return hitsTile(-this.bounds.height);
    }

    // Floor 1, wall 2 and deadly 3 stop a shot; floor 4 lets it pass
    private boolean hitsTile(int offsetY) {
        // The check walks from the last to the current position in steps of at most 8 px, so a
        // fast shot is tested along its path. A 20 px move gives 3 samples.
        int steps = Math.max(Math.abs(this.x - this.lastX), Math.abs(this.y - this.lastY)) / 8 + 1;
        for (int i = 1; i <= steps; i++) {
            switch (StageScene.tileAt(this.lastX + (this.x - this.lastX) * i / steps,
                    this.lastY + (this.y - this.lastY) * i / steps + offsetY)) {
                case 1:
                case 2:
                case 3:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    protected final void draw() {
        if (!this.alive) {
            return;
        }
        // sprite 240 + type
        SpriteCache.sprites[SpriteCache.acquireSlot(240 + this.type)].draw(this.facingRight, this.screenX,
                this.screenY - DialogScreen.cameraShift);
    }
}

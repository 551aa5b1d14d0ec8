/*
 * Sends the activation text message and applies the result to the owning screen. On success it
 * stores the activation for the pending screen and then switches to that screen; on failure it
 * only sets a status message.
 */
package app.dialog;

// Viec gui tin nhan kich hoat, chay tren luong vong lap game
public final class ActivationTask implements Runnable {
    private GameScreen owner;
    private ActivationRequest request;

    public ActivationTask(GameScreen owner, ActivationRequest request, int[] data) {
        this.owner = owner;
        this.request = request;
    }

    public void run() {
        if (this.request.send()) {
            GameScreen.storeActivation(GameScreen.pendingScreen);
            this.owner.statusText = "Kích hoạt thành công!";
            GameScreen.gotoScreen(GameScreen.pendingScreen);
        } else {
            this.owner.statusText = "Gửi tin nhắn thất bại, chưa kích hoạt.";
        }
        // Cleared after either branch, so the owner can start another send.
        this.owner.netBusy = false;
    }
}

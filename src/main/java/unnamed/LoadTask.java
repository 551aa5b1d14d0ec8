/*
 * Runs one loading step and then calls LoadingScreen.stopLoadThread.
 */
package unnamed;

import app.dialog.LoadingScreen;

public final class LoadTask
  implements Runnable
{
    public final void run()
    {
      LoadingScreen.runLoadStep();
      LoadingScreen.stopLoadThread();
    }
}

/*
 * Works out vertical layout numbers from Flags.mode.
 */
package unnamed;

import app.dialog.Flags;

public final class Layout
{
  private static int screenTypeSmall = Flags.mode == 1 ? 37 : Flags.mode == 2 ? 31 : 0;

  public static final int baseY;
  public static final int rowHeight;

  static
  {
    // The mode gives the value subtracted from 52. For example, mode 1 gives 90 + (52 - 37) / 2 =
    // 97, mode 2 gives 100, and any other mode gives 116.
    baseY = 90 + (52 - screenTypeSmall) / 2;
    rowHeight = Flags.mode == 2 ? 6 : 5;
  }
}

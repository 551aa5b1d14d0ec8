/*
 * Integer trigonometry in whole degrees. cos and sin fold the angle into the first quadrant, look
 * up a table scaled by 1024, and shift the product with scale back down by 10 bits. atan2 searches
 * a table of tangents, also scaled by 1024.
 */
package unnamed;

public final class Trig
{
	private static int[] cosTable = { 1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878, 868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698, 685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465, 449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178, 160, 143, 125, 107, 89, 71, 54, 36, 18, 0 };

	private static int[] tanTable = { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024, 1060, 1098, 1137, 1178, 1220, 1265, 1311, 1359, 1409, 1462, 1518, 1577, 1639, 1704, 1774, 1847, 1926, 2010, 2100, 2196, 2300, 2412, 2534, 2668, 2813, 2974, 3152, 3349, 3571, 3822, 4107, 4435, 4818, 5268, 5807, 6465, 7286, 8340, 9743, 11704, 14644, 19539, 29324, 58665 };
	
	/**
	 * The angle must be between 0 and 359; 360 or above, or a negative angle, falls through every
	 * case and gives 0. Example: angle 120 is quadrant 1, so -cosTable[60] = -512, and a scale of
	 * 100 gives -51200 >> 10 = -50.
	 */
	public static int cos(int angle, int scale)
	{
		int cosValue = 0;
		int angleQuadrant = angle / 90;
		switch (angleQuadrant) {
		case 0:
			cosValue = cosTable[angle];
			break;
		case 1:
			cosValue = -cosTable[(180 - angle)];
			break;
		case 2:
			cosValue = -cosTable[(angle - 180)];
			break;
		case 3:
			cosValue = cosTable[(360 - angle)];
			break;
		}
		return cosValue * scale >> 10;
	}

	/**
	 * Uses the same table as cos, mirrored around 90 degrees. Example: angle 30 reads cosTable[60]
	 * = 512, so a scale of 100 gives 50.
	 */
	public static int sin(int angle, int scale)
	{
		int sinValue = 0;
		int angleQuadrant = angle / 90;
		switch (angleQuadrant) {
		case 0:
			sinValue = cosTable[(90 - angle)];
			break;
		case 1:
			sinValue = cosTable[(angle - 90)];
			break;
		case 2:
			sinValue = -cosTable[(270 - angle)];
			break;
		case 3:
			sinValue = -cosTable[(angle - 270)];
		}
		return sinValue * scale >> 10;
	}
	
	/**
	 * Angles are measured from the +y axis toward +x. So (y>0, x=0) gives 0, +x gives 90, -y gives
	 * 180 and -x gives 270. Example: y=10, x=-10 gives |x*1024/y| = 1024, which first fits at
	 * tanTable[45]. Since x<0 and y>0, the result is 360 - 45 = 315.
	 */
	public static int atan2(int y, int x)
	{
		if (y == 0) {
			if (x >= 0) {
				return 90;
			}
			return 270;
		}

		// Math.abs() 사용 

		int absResult = Math.abs((x << 10) / y);

		for (int i = 0; i < 90; i++)
		{
			if (absResult <= tanTable[i])
			{
				if (x >= 0)
				{
					if (y > 0)
					{
						return i;
					}
					return 180 - i;
				}
				if (y > 0)
				{
					return 360 - i;
				}
				return i + 180;
			}
		}

		// Ratios larger than the last table entry, where y is tiny next to x, are treated as lying
		// on the x axis.
		if (x >= 0)
		{
			return 90;
		}

		return 270;
	}

}

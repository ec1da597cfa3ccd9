package unnamed;

/**
 * Names of the atlas icons and their sizes in pixels, in the same order.
 */
public final class AtlasSpecs
{
	public static String[] iconNames = {
		// 160x160
		"m_fbicon4_160x160",
			
		// 100x100
		"m_fbicon3_100x100",
		
		// 32x32
		"m_tqpbut4_32x32",

		// 70x70
		"m_fbicon2_70x70",
		
		// 24x24
		"m_tqpbut3_24x24",
		
		// 121x38
		"m_tqplogo4_121x38",
		
		// 90x29
		"m_tqplogo3_90x29",
		
		// 50x50
		"m_fbicon1_50x50",
		
		// 17x17
		"m_tqpbut2_17x17",
		
		// 14x14
		"m_tqpbut1_14x14",
		
		// 67x21
		"m_tqplogo2_67x21",
		
		// 20x20
		"m_tqpscroll4_20x20",
		
		// 49x16
		"m_tqplogo1_49x16",
		
		// 15x15
		"m_tqpscroll3_15x15",
		
		// 10x10
		"m_tqpscroll2_10x10",
		
		// 7x7
		"m_tqpscroll1_7x7",

		// 7x8
		"m_tqpslider4_7x8",
		
		// 5x5
		"m_tqpslider3_5x5",
		
		// 5x5
		"m_tqpslider2_5x5",
		
		// 3x3
		"m_tqpslider1_3x3",
	};

	/**
	 * Parallel to iconNames: iconSizes[i] is {width, height} of iconNames[i], matching the size in
	 * the name. Both arrays must keep the same length and order.
	 */
	public static int[][] iconSizes = {
		new int[] { 160, 160 },
		new int[] { 100, 100 },
		new int[] { 32, 32 },
		new int[] { 70, 70 },
		new int[] { 24, 24 },
		new int[] { 121, 38 },
		new int[] { 90, 29 },
		new int[] { 50, 50 },
		new int[] { 17, 17 },
		new int[] { 14, 14 },
		new int[] { 67, 21 },
		new int[] { 20, 20 },
		new int[] { 49, 16 },
		new int[] { 15, 15 },
		new int[] { 10, 10 },
		new int[] { 7, 7 },
		new int[] { 7, 8 },
		new int[] { 5, 5 },
		new int[] { 5, 5 },
		new int[] { 3, 3 },
	};
	
	/**
	 * Holds only static data and is not instantiable.
	 */
	private AtlasSpecs() {
		
	}
}

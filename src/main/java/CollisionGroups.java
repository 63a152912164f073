/**
 * Groups are held in static state. An instance must be constructed before add or removeAt is
 * called, or groups is still null.
 */
public final class CollisionGroups {
	
	public static Box[][] groups;
	
	public CollisionGroups() {
		// Resets all ten groups to empty. Valid group numbers are 0 to 9.
		groups = new Box[10][0];
	}
	
	/**
	 * Grows the group by one and stores the box in the new last slot.
	 */
	public static void add(int group, Box box) {
		int i = groups[group].length;
		groups[group] = Box.resize(groups[group], i, 1);
		groups[group][i] = box;
	}
	
	public static void removeAt(int group, int index) {
		groups[group] = Box.resize(groups[group], index, -1);
	}

	
	/**
	 * Matches by reference, not equals. Only the last matching entry is removed.
	 */
	public final void remove(int group, Box box) {
		for (int i = groups[group].length - 1; i >= 0; i--)
			if (box == groups[group][i]) {
				removeAt(group, i);
				break;
			}
	}
	
	public static final boolean collides(Box box, int frame, Box other,
			int otherFrame) {
			boolean hit = false;
			// Boxes whose y values are 10 or more apart never collide, so the hit rectangles are
			// only read for nearby boxes.
			if (Math.abs(box.y - other.y) < 10) {
			int left = box.x + box.boxX(frame);
			int top = box.y + box.boxY(frame);
			int width = box.boxWidth(frame);
			int height = box.boxHeight(frame);
			int otherLeft = other.x + other.boxX(otherFrame);
			int otherTop = other.y + other.boxY(otherFrame);
			int otherWidth = other.boxWidth(otherFrame);
			int otherHeight = other.boxHeight(otherFrame);
			// A box with zero width or height never hits, and edges that only touch do not count
			// because every comparison is strict.
			hit = (width > 0) && (height > 0) && (otherWidth > 0) && (otherHeight > 0) && (left < otherLeft + otherWidth) && (otherLeft < left + width)
			&& (top < otherTop + otherHeight) && (otherTop < top + height);
			}
			return hit;
			}

	/**
	 * Indices are bytes, so others may hold at most 128 boxes. The scan runs downward and each hit
	 * is put at the front, so the result is in ascending order. With firstOnly set, it holds just
	 * the highest colliding index.
	 */
	public static final byte[] collidingIndices(Box box, int frame, Box[] others,
			int otherFrame, boolean firstOnly) {
			byte[] arrayOfByte = new byte[0];
			for (byte index = (byte) (others.length - 1); index >= 0; index--)
			if (collides(box, frame, others[index], otherFrame)) {
			(arrayOfByte = GameUtil.resize(arrayOfByte, 0, 1))[0] = index;
			if (firstOnly)
			return arrayOfByte;
			}
			return arrayOfByte;
			}
}

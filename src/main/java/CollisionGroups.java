/**
 * Keeps ten static groups of Box objects as arrays that grow and shrink one slot at a time, and
 * tests whether sub-rectangles of two boxes overlap. The constructor must run before add, removeAt
 * or remove, because it creates the shared array, and each new instance empties every group.
 */
public final class CollisionGroups {
	
	public static Box[][] groups;
	
	public CollisionGroups() {
		groups = new Box[10][0];
	}
	
	public static void add(int group, Box box) {
		int i = groups[group].length;
		groups[group] = Box.resize(groups[group], i, 1);
		groups[group][i] = box;
	}
	
	public static void removeAt(int group, int index) {
		groups[group] = Box.resize(groups[group], index, -1);
	}

	
	public final void remove(int group, Box box) {
		for (int i = groups[group].length - 1; i >= 0; i--)
			if (box == groups[group][i]) {
				removeAt(group, i);
				break;
			}
	}
	
	public static final boolean collides(Box box, int boxIndex, Box other,
			int otherBoxIndex) {
			boolean hit = false;
			// Boxes whose y positions differ by 10 or more are never tested further; for example,
			// y 100 against 109 goes on to the overlap test, but 100 against 110 returns false.
			if (Math.abs(box.y - other.y) < 10) {
			int left = box.x + box.boxX(boxIndex);
			int top = box.y + box.boxY(boxIndex);
			int width = box.boxWidth(boxIndex);
			int height = box.boxHeight(boxIndex);
			int otherLeft = other.x + other.boxX(otherBoxIndex);
			int otherTop = other.y + other.boxY(otherBoxIndex);
			int otherWidth = other.boxWidth(otherBoxIndex);
			int otherHeight = other.boxHeight(otherBoxIndex);
			// The comparisons are strict, so rectangles whose edges only touch do not collide. A
			// box with zero or negative width or height never collides.
			hit = (width > 0) && (height > 0) && (otherWidth > 0) && (otherHeight > 0) && (left < otherLeft + otherWidth) && (otherLeft < left + width)
			&& (top < otherTop + otherHeight) && (otherTop < top + height);
			}
			return hit;
			}

	public static final byte[] collidingIndices(Box box, int boxIndex, Box[] others,
			int otherBoxIndex, boolean firstOnly) {
			byte[] indices = new byte[0];
			// The index is a byte, so the loop counts down from others.length - 1 as a byte. Each
			// hit is stored at position 0 after the resize call. With firstOnly, the method
			// returns after the first hit, which is the one with the highest index.
			for (byte index = (byte) (others.length - 1); index >= 0; index--)
			if (collides(box, boxIndex, others[index], otherBoxIndex)) {
			(indices = GameUtil.resize(indices, 0, 1))[0] = index;
			if (firstOnly)
			return indices;
			}
			return indices;
			}
}

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A district of the city map. One with actions offers them as its menu rows; one without, which
 * is populated, offers its places instead. tasks holds a Vector of Task for each menu row.
 */
public final class District {
	public final int x;
	public final int y;
	public final boolean populated;
	public final Vector places = new Vector();
	public final Vector[] tasks;
	private final String name;

	/**
	 * fields are the district's entry in data section 0: the x and y of its map marker.
	 */
	public District(String name, String[] fields, int actionCount) {
		this.name = name;
		x = Integer.parseInt(fields[0]);
		y = Integer.parseInt(fields[1]);
		populated = actionCount == 0;
		// A populated district lists at most 5 places; either kind ends with the back row.
		if (populated) {
			tasks = new Vector[5 + 1];
		} else {
			tasks = new Vector[actionCount + 1];
		}
		for (int index = 0; index < tasks.length; index++) {
			tasks[index] = new Vector();
		}
	}

	public String toString() {
		return name;
	}

	/**
	 * Leaves no task in any row.
	 */
	public void reset() {
		for (int index = 0; index < tasks.length; index++) {
			tasks[index].removeAllElements();
		}
	}

	public void addPlace(int kind) {
		places.addElement(new Integer(kind));
	}

	public void save(DataOutputStream output) throws IOException {
		output.writeInt(places.size());
		for (int index = 0; index < places.size(); index++) {
			output.writeInt(((Integer) places.elementAt(index)).intValue());
		}
	}

	public void load(DataInputStream input) throws IOException {
		places.removeAllElements();
		for (int count = input.readInt(); count > 0; count--) {
			addPlace(input.readInt());
		}
	}
}

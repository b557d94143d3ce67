import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * The mission being played, from missions.dat. Section 0 holds one entry a mission: intro row,
 * outro row and goal row in language section 4, hours on the clock and the reward in coins.
 * Section mission + 1 holds its tasks: type, goal index, district, menu row, the index of the task
 * it requires (-1 for none), then the task's params. A district of -1 puts the task at a random
 * free place of a populated district.
 */
public final class MissionSet {
	public int introText;
	public int outroText;
	public int hours;
	public int reward;
	public int goalTextRow;
	public final Vector tasks = new Vector();

	public void init(District[] districts, DataFile file, int mission, Random rng) {
		read(districts, file, mission);
		for (int index = 0; index < tasks.size(); index++) {
			Task task = (Task) tasks.elementAt(index);
			if (task.district >= 0) {
				districts[task.district].tasks[task.placeIndex].addElement(task);
			}
		}
		for (int index = 0; index < tasks.size(); index++) {
			Task task = (Task) tasks.elementAt(index);
			if (task.district < 0) {
				Vector free = new Vector();
				for (int district = 0; district < districts.length; district++) {
					for (int place = 0; districts[district].populated
							&& place < districts[district].places.size(); place++) {
						if (districts[district].tasks[place].isEmpty()) {
							free.addElement(new Integer(district * 100 + place));
						}
					}
				}
				int location = ((Integer) free.elementAt(Math.abs(rng.nextInt() % free.size())))
						.intValue();
				task.district = location / 100;
				task.placeIndex = location % 100;
				districts[task.district].tasks[task.placeIndex].addElement(task);
			}
		}
	}

	private void read(District[] districts, DataFile file, int mission) {
		for (int index = 0; index < districts.length; index++) {
			districts[index].reset();
		}
		String[] fields = file.getStrings(0, mission);
		introText = Integer.parseInt(fields[0]);
		outroText = Integer.parseInt(fields[1]);
		goalTextRow = Integer.parseInt(fields[2]);
		hours = Integer.parseInt(fields[3]);
		reward = Integer.parseInt(fields[4]);
		tasks.removeAllElements();
		int count = file.getCount(mission + 1);
		for (int index = 0; index < count; index++) {
			fields = file.getStrings(mission + 1, index);
			Task task = new Task();
			task.type = Integer.parseInt(fields[0]);
			task.goalIndex = Integer.parseInt(fields[1]);
			task.district = Integer.parseInt(fields[2]);
			task.placeIndex = Integer.parseInt(fields[3]);
			task.params = new String[fields.length - 5];
			System.arraycopy(fields, 5, task.params, 0, task.params.length);
			tasks.addElement(task);
		}
		for (int index = 0; index < count; index++) {
			int required = Integer.parseInt(file.getStrings(mission + 1, index)[4]);
			if (required >= 0) {
				((Task) tasks.elementAt(index)).requires = (Task) tasks.elementAt(required);
			}
		}
	}

	public boolean isComplete() {
		for (int index = 0; index < tasks.size(); index++) {
			if (!((Task) tasks.elementAt(index)).done) {
				return false;
			}
		}
		return true;
	}

	public void save(DataOutputStream output) throws IOException {
		for (int index = 0; index < tasks.size(); index++) {
			Task task = (Task) tasks.elementAt(index);
			output.writeInt(task.district);
			output.writeInt(task.placeIndex);
			output.writeBoolean(task.done);
		}
	}

	/**
	 * Builds the mission's tasks again and puts each where the saved game had it, done or not.
	 */
	public void load(District[] districts, DataFile file, int mission, DataInputStream input,
			Random rng) throws IOException {
		read(districts, file, mission);
		for (int index = 0; index < tasks.size(); index++) {
			Task task = (Task) tasks.elementAt(index);
			task.district = input.readInt();
			task.placeIndex = input.readInt();
			task.done = input.readBoolean();
			districts[task.district].tasks[task.placeIndex].addElement(task);
		}
	}
}

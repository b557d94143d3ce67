import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The contact to meet: a surname and an initial from language section 3, the district and place
 * where they wait, a hint row in section 5, a reward row in section 6 and a portrait frame. With
 * no contact the surname and the district are -1, so that no place matches it.
 */
public final class Contact {
	public int surname = -1;
	public int initial;
	public int district = -1;
	public int placeIndex;
	public int hintText;
	public int rewardText;
	public int portrait;

	public void reset() {
		surname = -1;
		initial = 0;
		district = -1;
		placeIndex = 0;
		hintText = 0;
		rewardText = 0;
		portrait = 0;
	}

	public void save(DataOutputStream output) throws IOException {
		output.writeInt(surname);
		output.writeInt(initial);
		output.writeInt(district);
		output.writeInt(placeIndex);
		output.writeInt(hintText);
		output.writeInt(rewardText);
		output.writeInt(portrait);
	}

	public void load(DataInputStream input) throws IOException {
		surname = input.readInt();
		initial = input.readInt();
		district = input.readInt();
		placeIndex = input.readInt();
		hintText = input.readInt();
		rewardText = input.readInt();
		portrait = input.readInt();
	}
}

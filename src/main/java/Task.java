/**
 * One task of a mission, waiting in a district's menu row. type 3 is the pairs game, 7 the digits
 * game, 8 and 9 the code game quick and plain, 11 the target game and 12 a meeting. params holds a
 * game's intro and win rows in language section 4, or a meeting's surname, initial, portrait, hint
 * row in section 5 (-1 for none) and reward row in section 6.
 */
public final class Task {
	public int type;
	public boolean done;
	public Task requires;
	public int goalIndex;
	public int district;
	public int placeIndex;
	public String[] params;
}

/**
 * A district's menu row: its name and its fields from data.dat.
 */
public final class Action {
	public final String name;
	public final String[] params;

	public Action(String name, String[] params) {
		this.name = name;
		this.params = params;
	}

	public String toString() {
		return name;
	}
}

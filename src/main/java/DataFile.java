/*
 * Reads the whole resource in the constructor and keeps it as a Vector of sections, each a Vector
 * of String arrays, one for each line. getCount and getStrings only index into that, so a section
 * or index out of range throws from Vector.elementAt.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * A data resource in UTF-8 text: one entry a line, its fields split by '|'. A line that starts
 * with "==" ends a section and begins the next, so the first section is 0.
 */
public final class DataFile {
	private final Vector sections = new Vector();

	public DataFile(String name) throws IOException {
		// The leading slash makes the name absolute from the classpath root rather than relative
		// to this class's package.
		InputStream input = getClass().getResourceAsStream("/" + name);
		if (input == null) {
			throw new IOException("no resource " + name);
		}
		StringBuffer text = new StringBuffer();
		Reader reader = new InputStreamReader(input, "UTF-8");
		try {
			char[] buffer = new char[1024];
			for (int count; (count = reader.read(buffer)) > 0;) {
				text.append(buffer, 0, count);
			}
		} finally {
			reader.close();
		}
		String all = text.toString();
		Vector section = new Vector();
		sections.addElement(section);
		// A final newline adds no entry, since start then reaches the end; a blank line inside the
		// text gives an entry of one empty field.
		for (int start = 0, end; start < all.length(); start = end + 1) {
			end = all.indexOf('\n', start);
			if (end == -1) {
				end = all.length();
			}
			String line = all.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.startsWith("==")) {
				section = new Vector();
				sections.addElement(section);
			} else {
				section.addElement(split(line));
			}
		}
	}

	/**
	 * A trailing bar still yields a last field: "a|b|" gives "a", "b" and "".
	 */
	private static String[] split(String line) {
		Vector fields = new Vector();
		int start = 0;
		for (int end; (end = line.indexOf('|', start)) != -1; start = end + 1) {
			fields.addElement(line.substring(start, end));
		}
		fields.addElement(line.substring(start));
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	public int getCount(int section) {
		return ((Vector) sections.elementAt(section)).size();
	}

	public String[] getStrings(int section, int index) {
		return (String[]) ((Vector) sections.elementAt(section)).elementAt(index);
	}
}

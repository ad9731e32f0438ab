/*
 * Loads a tab-separated UTF-8 resource into memory once and then answers case-insensitive
 * substring searches over one column, returning another column or the matching row numbers. The
 * constructor reads every byte, makes sure the text ends with a line break, then splits fields at
 * tabs and rows at line breaks. find and get afterwards read only the stored rows.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// The ATM table: a UTF-8 resource, one ATM a line, its fields split by tabs: 0 address,
// 1 place, 2 opening hours, 3 metro, 4 branch, 5 phone, 6 bank.
public class Database {

	private Vector rows = new Vector();

	public Database(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1)
				out.write(c);
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			// Without this added line break the last row's fields would never be stored, because a
			// row is only kept when a line break is reached.
			if (!text.endsWith("\n"))
				text += "\n";
			int start = 0;
			Vector row = new Vector();
			// Each field ends at a tab, each row at a line break.
			for (int i = 0; i < text.length(); i++) {
				c = text.charAt(i);
				if (c != '\t' && c != '\n')
					continue;
				// Fields are kept exactly as found, so two tabs in a row store an empty string;
				// only "\n" ends a row, so a "\r" would stay in a row's last field.
				row.addElement(text.substring(start, i));
				start = i + 1;
				if (c == '\n') {
					rows.addElement(row);
					row = new Vector();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	// The rows whose field contains text, case ignored, or every row for "*": for each the value
	// of column, or the row's number as a Short when column is -1.
	public Vector find(int column, int field, String text) {
		Vector found = new Vector();
		// Only the search text is lowercased here, and each field is lowercased as it is compared;
		// "*" is not changed by lowercasing.
		text = text.toLowerCase();
		for (short i = 0; i < rows.size(); i++)
			if (text.equals("*") || get(field, i).toLowerCase().indexOf(text) >= 0)
				found.addElement(column == -1 ? (Object) new Short(i) : get(column, i));
		return found;
	}

	public String get(int column, short row) {
		return (String) ((Vector) rows.elementAt(row)).elementAt(column);
	}
}

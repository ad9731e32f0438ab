/*
 * An ATM finder built on MIDP screens. At start it loads icons and a table from "/data.dbx",
 * builds the bank, search and detail screens, and restores the banks the user had checked from a
 * record store. commandAction then routes every command. An address search lists matching table
 * rows directly, while a metro search first lists distinct station names and then the rows for the
 * chosen station. Result entries keep their row numbers in resultRows so a selection can fill the
 * detail form, and the checked banks are written back to the record store when the app is
 * destroyed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the listener for every screen it creates, so commandAction tells screens apart by
 * comparing the Displayable with these fields.
 */
public class Bankomat extends MIDlet implements CommandListener {

	public Command backCommand = new Command("Назад", Command.EXIT, 1);
	public Command exitCommand = new Command("Выход", Command.EXIT, 1);
	public Command searchCommand = new Command("Найти", Command.OK, 1);

	public List mainList, resultList, metroList, bankList;
	public TextBox addressBox, metroBox;
	public Form infoForm;

	public Database database;
	/**
	 * Icon table from Icons.load: indexes 0 to 4 are the address, metro, hours, place and phone
	 * icons as used on the screens, and bank i uses index i + 5.
	 */
	public static Image[] images;
	/**
	 * Distinct bank names in first-seen order. A bank's position here is also its index in
	 * bankList, in selected and, plus five, in images.
	 */
	public Vector bankNames;
	/**
	 * Copy of bankList's check marks, refreshed by getSelectedFlags before each search and on
	 * leaving the bank list, and read by the result filters.
	 */
	public boolean[] selected;
	// The table row of each resultList entry, at the same index
	public Vector resultRows;

	public final void startApp() {

		images = Icons.load();
		database = new Database("/data.dbx");

		int i;
		// As used here, the call yields column 6 values (bank names) with repeats, so the loop
		// below keeps only the first of each.
		Vector banks = database.find(6, 6, "*");

		bankNames = new Vector();
		for (i = 0; i < banks.size(); i++)
			if (!bankNames.contains(banks.elementAt(i)))
				bankNames.addElement(banks.elementAt(i));

		String[] names = new String[bankNames.size()];
		Image[] icons = new Image[bankNames.size()];
		selected = new boolean[bankNames.size()];
		Enumeration en = bankNames.elements();
		for (i = 0; en.hasMoreElements(); i++) {
			names[i] = (String) en.nextElement();
			// Example: the third distinct bank (i = 2) gets images[7].
			icons[i] = images[i + 5];
		}

		mainList = new List("Банкомат", Choice.IMPLICIT, new String[] {
				"Поиск по адресу", "Поиск по метро", "Выбор банка" }, new Image[] {
				images[0], images[1], images[15] });
		addressBox = new TextBox("Адрес", null, 50, TextField.ANY);
		metroBox = new TextBox("Метро", null, 50, TextField.ANY);
		bankList = new List("Банкомат", Choice.MULTIPLE, names, icons);
		metroList = new List("Станции метро", Choice.IMPLICIT);
		resultList = new List(null, Choice.IMPLICIT);
		resultRows = new Vector();
		// Even indexes hold captioned icons, and the odd index after each holds the text for that
		// caption. The detail handler writes by these fixed positions, so reordering the items
		// breaks it.
		infoForm = new Form("Банкомат", new Item[] {
				new ImageItem(null, images[1], ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "Метро"),
				new StringItem(null, null),
				new ImageItem(null, images[2], ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "Режим работы"),
				new StringItem(null, null),
				new ImageItem(null, images[0], ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "Адрес"),
				new StringItem(null, null),
				new ImageItem(null, images[3], ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "Место установки"),
				new StringItem(null, null),
				new ImageItem(null, images[5], ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "Отделение"),
				new StringItem(null, null),
				new ImageItem(null, images[4], ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "Телефон"),
				new StringItem(null, null),});

		mainList.addCommand(exitCommand);
		mainList.setCommandListener(this);
		addressBox.addCommand(searchCommand);
		addressBox.addCommand(backCommand);
		addressBox.setCommandListener(this);
		metroBox.addCommand(searchCommand);
		metroBox.addCommand(backCommand);
		metroBox.setCommandListener(this);
		bankList.addCommand(backCommand);
		bankList.setCommandListener(this);
		metroList.addCommand(backCommand);
		metroList.setCommandListener(this);
		resultList.addCommand(backCommand);
		resultList.setCommandListener(this);
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		// Restore the saved bank selection; if nothing is stored, select all banks
		try{
		// Opening with create set to false throws when nothing was saved, which sends control to
		// the catch that checks every bank.
		RecordStore store = RecordStore.openRecordStore("SelectedBanks", false);
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		
        ByteArrayInputStream in = new ByteArrayInputStream(records.nextRecord());
        DataInputStream data = new DataInputStream(in);

		try{
		// Reads at most one name per bank. A name not in bankNames, such as the "none" marker,
		// gives indexOf -1, whose IndexOutOfBoundsException is swallowed so the next name is
		// tried. Running out of data ends the loop through the outer catch.
		for (i = 0; i < selected.length; i++)
        	try{
        		bankList.setSelectedIndex(bankNames.indexOf(data.readUTF()), true);
        	} catch(IndexOutOfBoundsException e){}
		} catch (Exception e) {}
		store.closeRecordStore(); }
		catch (Exception e) {
			for (i = 0; i < selected.length; i++)
				bankList.setSelectedIndex(i, true);
		}
		Display.getDisplay(this).setCurrent(mainList);
	}

	public final void pauseApp() {
	}

	/**
	 * Saves the checked bank names as a sequence of UTF strings in the first record of
	 * "SelectedBanks", creating the store or record on first save; any failure is ignored.
	 */
	public final void destroyApp(boolean unconditional) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			
			bankList.getSelectedFlags(selected);
			for (int i = 0; i < selected.length; i++)
				if (selected[i]) dos.writeUTF((String) bankNames.elementAt(i));
			// With no bank checked the record would be empty, so a "none" marker is written. On
			// restore it matches no bank, so every bank stays unchecked.
			if (out.size() == 0) dos.writeUTF("none");
			
			RecordStore store = RecordStore.openRecordStore("SelectedBanks", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
		
			// After the first save the first record is overwritten in place instead of adding
			// another.
			if (records.numRecords() == 0)
				store.addRecord(out.toByteArray(), 0, out.size());
			else
				store.setRecord(records.nextRecordId(), out.toByteArray(), 0, out.size());
			store.closeRecordStore();
		} catch (Exception e) {}
		System.gc();
	}

	/**
	 * Each if-block below handles one command and screen pair. They are separate ifs, not
	 * else-ifs, but the pairs do not overlap, so at most one acts per call.
	 */
	public final void commandAction(Command c, Displayable d) {

		int i, index;

		if (c == searchCommand) {

			// Search is attached only to the two text boxes, so the cast holds. An empty query
			// shows a warning and stays on the box.
			if (((TextBox) d).getString().length() == 0) {
				Display.getDisplay(this).setCurrent(
						new Alert(null, "Введите информацию для поиска", null,
								AlertType.WARNING));
				return;
			}

			if (d == addressBox) {

				// Row numbers come back as Short objects. Column 0 holds the address shown as the
				// entry text, and column 6 the bank, used both to skip unchecked banks and to pick
				// the icon.
				Vector rows = database.find(-1, 0, addressBox.getString());

				for (i = 0; i < rows.size(); i++) {
					index = bankNames.indexOf(database.get(6,
							((Short) rows.elementAt(i)).shortValue()));
					if(selected[index]) {
						resultList.append(database.get(0, ((Short) rows
								.elementAt(i)).shortValue()), images[index + 5]);
						resultRows.addElement(rows.elementAt(i));
					}
				}

				// Title counts the appended entries, e.g. "Найдено: 3" for three.
				resultList.setTitle("Найдено: "
						+ resultList.size());
				Display.getDisplay(this).setCurrent(resultList);
			}

			else if (d == metroBox) {
				// Collects the matching station names into metroList, comparing each against the
				// entries already there so a station shared by many ATMs appears once.
				Vector stations = database.find(3, 3, metroBox.getString());
				String station;
				int j;

				for (i = 0; i < stations.size(); i++) {
					station = (String) stations.elementAt(i);
					for (j = 0; j < metroList.size(); j++)
						if (station.compareTo(metroList.getString(j)) == 0)
							break;
					if (j == metroList.size())
						metroList.append(station, images[1]);
				}

				Display.getDisplay(this).setCurrent(metroList);
			}
		}

		// Main menu: 0 opens the address search, 1 the metro search and 2 the bank checklist. Both
		// searches need at least one checked bank, and getSelectedFlags also refreshes selected
		// before the search uses it.
		if (c == List.SELECT_COMMAND && d == mainList) {
			switch (((List) d).getSelectedIndex()) {

			case 0:

				if (bankList.getSelectedFlags(selected) == 0) {
					Display.getDisplay(this).setCurrent(
							new Alert(null, "Выберите банк", null,
									AlertType.WARNING));
					break;
				}

				addressBox.setString("");
				Display.getDisplay(this).setCurrent(addressBox);
				break;

			case 1:
				if (bankList.getSelectedFlags(selected) == 0) {
					Display.getDisplay(this).setCurrent(
							new Alert(null, "Выберите банк", null,
									AlertType.WARNING));
					break;
				}
				metroBox.setString("");
				Display.getDisplay(this).setCurrent(metroBox);
				break;

			case 2:
				Display.getDisplay(this).setCurrent(bankList);
				break;

			}
		}

		if (c == List.SELECT_COMMAND && d == metroList) {
			// Clears the previous results and their row list together so the two stay
			// index-aligned.
			while (resultList.size() > 0)
				resultList.delete(0);
			resultRows.removeAllElements();

			Vector rows = database.find(-1, 3, metroList.getString(metroList
					.getSelectedIndex()));
			for (i = 0; i < rows.size(); i++) {
				index = bankNames.indexOf(database.get(6,
						((Short) rows.elementAt(i)).shortValue()));
				// Only rows whose station is the chosen one, not one that contains its name.
				if(selected[index] && database.get(3, ((Short) rows.elementAt(i)).shortValue())
						.equals(metroList.getString(metroList.getSelectedIndex()))) {
					resultList.append(database.get(0, ((Short) rows
							.elementAt(i)).shortValue()), images[index + 5]);
					resultRows.addElement(rows.elementAt(i));
				}
			}
			resultList.setTitle("Найдено: "
					+ resultList.size());
			Display.getDisplay(this).setCurrent(resultList);
		}

		// Fills the detail form: address to item 5, place to 7, hours to 3, station to 1, branch
		// to 9 and phone to 11. The branch caption icon at item 8 becomes the bank's own icon. On
		// OutOfMemoryError the current screen stays and garbage collection is requested.
		if (c == List.SELECT_COMMAND && d == resultList) {
			
			try {
				// The entry's row is kept in resultRows at the entry's index.
				short row = ((Short) resultRows.elementAt(resultList.getSelectedIndex())).shortValue();
				
				((StringItem) infoForm.get(5)).setText(database
						.get(0, row));
				((StringItem) infoForm.get(7)).setText(database
						.get(1, row));
				((StringItem) infoForm.get(3)).setText(database
						.get(2, row));
				((StringItem) infoForm.get(1)).setText(database
						.get(3, row));
				((StringItem) infoForm.get(9)).setText(database
						.get(4, row));
				((StringItem) infoForm.get(11)).setText(database
						.get(5, row));
				((ImageItem) infoForm.get(8)).setImage(images[bankNames.indexOf(database.get(6,
						row))
						+ 5]);
	
				Display.getDisplay(this).setCurrent(infoForm);
			} catch(OutOfMemoryError e){ System.gc(); }
		}

		// Leaving the checklist stores the current check marks in selected.
		if (c == backCommand && d == bankList) {
            bankList.getSelectedFlags(selected);
			Display.getDisplay(this).setCurrent(mainList);
		}

		if (c == backCommand && (d == addressBox || d == metroBox)) {
			Display.getDisplay(this).setCurrent(mainList);
		}

		if (c == backCommand && d == infoForm) {
			Display.getDisplay(this).setCurrent(resultList);
		}

		// Emptying metroList here is what lets Back on the result list tell the two searches
		// apart.
		if (c == backCommand && d == metroList) {
			Display.getDisplay(this).setCurrent(metroBox);
			while (metroList.size() > 0)
				metroList.delete(0);
		}

		// metroList holds stations only while a metro search is open, since Back from it empties
		// it, so Back returns to the screen the results came from. The results and their rows are
		// then cleared.
		if (c == backCommand && d == resultList) {
			if (metroList.size() == 0)
				Display.getDisplay(this).setCurrent(addressBox);
			else
				Display.getDisplay(this).setCurrent(metroList);
			while (resultList.size() > 0)
				resultList.delete(0);
			resultRows.removeAllElements();
		}

		// Calls destroyApp itself so the selection is saved before the platform is told the app
		// has ended.
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}
	}
}

/*
 * Runs Bankomat end to end in headless MicroEmulator, driving screens by calling commandAction
 * directly and then waiting for the display to switch. The helpers share the static m, so each
 * test begins with start(true), which ends the previous instance and deletes ~/.microemulator so
 * saved bank choices do not carry over between tests. Assertions check titles, list contents,
 * icons and tick flags against the bundled data.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives Bankomat in headless MicroEmulator as a user does, on the shipped data.
public class BankomatTest {

	/**
	 * Static so the instance outlives a single test method, letting start(true) end it in the next
	 * one.
	 */
	static Bankomat m;

	// Starts Bankomat; with fresh, the previous one is ended and its saved banks dropped first.
	void start(boolean fresh) throws Exception {
		if (fresh && m != null)
			m.commandAction(m.exitCommand, m.mainList);
		if (fresh)
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		// "--rms file" keeps record stores on disk, which exitAndRestore relies on; the system
		// class loader makes the MIDlet's class the same Bankomat the test sees, so the cast below
		// succeeds.
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "Bankomat" });
		m = (Bankomat) MIDletBridge.getCurrentMIDlet();
		shows(m.mainList);
	}

	/**
	 * Depth-first removal: listFiles returns null for a plain file or a missing path, which ends
	 * the recursion, and a failed delete is ignored.
	 */
	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	void shows(Displayable expected) throws Exception {
		// Polls up to 200 times at 10 ms, about two seconds, since screen changes may land later;
		// the assert then reports a screen that never appeared.
		for (int i = 0; i < 200 && Display.getDisplay(m).getCurrent() != expected; i++)
			Thread.sleep(10);
		assertSame(expected, Display.getDisplay(m).getCurrent());
	}

	void alert(String text) throws Exception {
		for (int i = 0; i < 200 && !(Display.getDisplay(m).getCurrent() instanceof Alert); i++)
			Thread.sleep(10);
		assertEquals(text, ((Alert) Display.getDisplay(m).getCurrent()).getString());
		// Nobody dismisses the alert in headless mode, so the main list is put back by hand.
		Display.getDisplay(m).setCurrent(m.mainList);
		shows(m.mainList);
	}

	void select(List list, int index) throws Exception {
		// Selecting and then firing SELECT_COMMAND mimics pressing select on the list.
		list.setSelectedIndex(index, true);
		m.commandAction(List.SELECT_COMMAND, list);
	}

	void search(int menu, String text) throws Exception {
		select(m.mainList, menu);
		// Menu 0 opens the address box and any other index the metro box, so only 0 and 1 are
		// searches.
		Displayable box = menu == 0 ? m.addressBox : m.metroBox;
		shows(box);
		((TextBox) box).setString(text);
		m.commandAction(m.searchCommand, box);
	}

	static String[] strings(List list) {
		String[] s = new String[list.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = list.getString(i);
		return s;
	}

	boolean[] ticks() {
		boolean[] flags = new boolean[m.bankList.size()];
		m.bankList.getSelectedFlags(flags);
		return flags;
	}

	/**
	 * The flag count must match bankList, in the order Северный, Городской, Народный.
	 */
	void tick(boolean... flags) {
		m.bankList.setSelectedFlags(flags);
	}

	@Test
	public void start() throws Exception {
		start(true);
		assertArrayEquals(new String[] { "Поиск по адресу", "Поиск по метро", "Выбор банка" }, strings(m.mainList));
		assertArrayEquals(new String[] { "Северный банк", "Городской банк", "Народный банк" }, strings(m.bankList));
		assertArrayEquals(new boolean[] { true, true, true }, ticks());
		// Bank icons start at 5, so the third bank's icon is images[5 + 2] = images[7].
		assertSame(Bankomat.images[7], m.bankList.getImage(2));
	}

	@Test
	public void searchByAddress() throws Exception {
		start(true);
		// An empty query shows an alert and leaves the result list empty.
		search(0, "");
		alert("Введите информацию для поиска");
		assertEquals(0, m.resultList.size());
		search(0, "тверская");
		shows(m.resultList);
		assertEquals("Найдено: 3", m.resultList.getTitle());
		assertArrayEquals(new String[] { "ул. Тверская, 4", "ул. Тверская, 18", "ул. Тверская, 1" }, strings(m.resultList));
		assertSame(Bankomat.images[6], m.resultList.getImage(1));
		m.commandAction(m.backCommand, m.resultList);
		shows(m.addressBox);
		m.commandAction(m.backCommand, m.addressBox);
		shows(m.mainList);
		search(0, "нет такого");
		// A query with no match still opens the result list, titled with a count of 0.
		assertEquals("Найдено: 0", m.resultList.getTitle());
		m.commandAction(m.backCommand, m.resultList);
		select(m.mainList, 0);
		// Reopening the address search shows a cleared box.
		assertEquals("", m.addressBox.getString());
	}

	@Test
	public void searchByMetro() throws Exception {
		start(true);
		// Case is ignored, so "СКАЯ" matches lowercase station names.
		search(1, "СКАЯ");
		shows(m.metroList);
		assertArrayEquals(new String[] { "Тверская", "Пушкинская", "Арбатская", "Кропоткинская", "Маяковская" },
				strings(m.metroList));
		select(m.metroList, 2);
		shows(m.resultList);
		assertArrayEquals(new String[] { "ул. Арбат, 25", "Никитский бульвар, 9" }, strings(m.resultList));
		m.commandAction(m.backCommand, m.resultList);
		shows(m.metroList);
		m.commandAction(m.backCommand, m.metroList);
		shows(m.metroBox);
		// Going back from the station list empties it.
		assertEquals(0, m.metroList.size());
		m.metroBox.setString("сокол");
		m.commandAction(m.searchCommand, m.metroBox);
		assertArrayEquals(new String[] { "Сокол", "Сокольники" }, strings(m.metroList));
		select(m.metroList, 0);
		assertArrayEquals(new String[] { "Ленинградский проспект, 75" }, strings(m.resultList));
	}

	@Test
	public void details() throws Exception {
		start(true);
		search(0, "тверская");
		select(m.resultList, 2);
		shows(m.infoForm);
		String[] expected = { "Маяковская", "8:00-23:00", "ул. Тверская, 1", "Супермаркет",
				"Отделение «Маяковское»", "(495) 300-30-05" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ((StringItem) m.infoForm.get(2 * i + 1)).getText());
		assertSame(Bankomat.images[7], ((ImageItem) m.infoForm.get(8)).getImage());
		m.commandAction(m.backCommand, m.infoForm);
		shows(m.resultList);
	}

	@Test
	public void chooseBanks() throws Exception {
		start(true);
		select(m.mainList, 2);
		shows(m.bankList);
		// Unticking the second bank drops "ул. Тверская, 18", the result that showed images[6].
		tick(true, false, true);
		m.commandAction(m.backCommand, m.bankList);
		shows(m.mainList);
		search(0, "тверская");
		assertArrayEquals(new String[] { "ул. Тверская, 4", "ул. Тверская, 1" }, strings(m.resultList));
		m.commandAction(m.backCommand, m.resultList);
		m.commandAction(m.backCommand, m.addressBox);
		tick(false, false, false);
		m.commandAction(m.backCommand, m.bankList);
		select(m.mainList, 0);
		// With no bank ticked, both searches alert instead of opening their box.
		alert("Выберите банк");
		select(m.mainList, 1);
		alert("Выберите банк");
	}

	@Test
	public void exitAndRestore() throws Exception {
		start(true);
		tick(false, true, true);
		m.commandAction(m.exitCommand, m.mainList);
		// start(false) keeps the record store, so the ticks saved at exit come back; the second
		// restart shows they persist through an exit with no changes.
		start(false);
		assertArrayEquals(new boolean[] { false, true, true }, ticks());
		m.commandAction(m.exitCommand, m.mainList);
		start(false);
		assertArrayEquals(new boolean[] { false, true, true }, ticks());
		tick(false, false, false);
		m.commandAction(m.backCommand, m.bankList);
		m.commandAction(m.exitCommand, m.mainList);
		start(false);
		assertArrayEquals(new boolean[] { false, false, false }, ticks());
	}
}

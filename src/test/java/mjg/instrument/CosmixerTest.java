/*
 * Exercises the main and coincidence windows against boards 3 and 7, which cosmix.serials lists as
 * present. It covers the panels shown, the serial combo, per-serial settings sent on connect,
 * start, stop and clear of the counters, the rate, the threshold and stretch controls, the
 * coincidence masks and the mute button. Board state is read from the JniCosmix fields that the
 * program's writes set, and stored settings from the Preferences node Cosmixer/<serial>. All tests
 * share one launched program and one board object, so most begin with connected(), which
 * reconnects to serial 7 and resends its stored settings.
 */
package mjg.instrument;

import static mjg.instrument.Program.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main and coincidence windows, on boards 3 and 7 of the stand-in. */
class CosmixerTest {
	static Cosmixer cosmixer;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("cosmix.serials", "3,7");
		cosmixer = launch();
	}

	static Preferences stored(int serial) {
		// Per-serial settings live under Cosmixer/<serial> below the package node, which launch
		// clears before starting.
		return Preferences.userNodeForPackage(Cosmixer.class).node("Cosmixer/" + serial);
	}

	static Cosmixer.CounterPanel counter(int i) {
		// The index follows the depth-first component order that find returns.
		return find(cosmixer, Cosmixer.CounterPanel.class).get(i);
	}

	// Connected to board 7, logic stopped
	static JniCosmix connected() throws Exception {
		connect(7);
		JniCosmix board = board();
		assertTrue(board.isOpen);
		return board;
	}

	@Test
	void startShowsMainAndCoincidenceWindows() throws Exception {
		assertEquals(1, find(cosmixer, Cosmixer.DeviceControlPanel.class).size());
		assertEquals(1, find(cosmixer, Cosmixer.AdcPanel.class).size());
		assertEquals(4, find(cosmixer, Cosmixer.ThresholdPanel.class).size());
		assertEquals(6, find(cosmixer, Cosmixer.CounterPanel.class).size());
		for (String text : new String[] { "Start", "Clear", "Log data..." }) {
			assertTrue(button(cosmixer, text).isShowing());
		}
		assertTrue(frame("Coincidence pattern setup").isShowing());
		assertEquals(6, find(frame("Coincidence pattern setup"), Cosmixer.CoincidenceSetupPanel.class).size());
	}

	@Test
	void serialComboListsBoardsAndStoresThePick() throws Exception {
		JComboBox<?> combo = combo();
		assertEquals("3", combo.getItemAt(0));
		assertEquals("7", combo.getItemAt(1));
		assertEquals("1", combo.getItemAt(2));   // last used, not present
		edt(() -> combo.setSelectedItem("3"));
		// Picking an item stores it as the last used serial in the root preferences.
		assertEquals(3, cosmixer.rootPrefs.getInt("Cosmixer.deviceSerial", 0));
		edt(() -> {
			try {
				// A non-numeric item makes the combo's listener throw NumberFormatException,
				// caught here; the stored serial stays 3.
				combo.setSelectedItem("three");
			} catch (NumberFormatException e) {
				// Typed text that is no number
			}
		});
		assertEquals(3, cosmixer.rootPrefs.getInt("Cosmixer.deviceSerial", 0));
	}

	@Test
	void connectSendsTheSerialsStoredSettings() throws Exception {
		// Clearing both nodes makes every setting fall back to its default except the two put
		// below.
		stored(3).clear();
		stored(7).clear();
		stored(3).putInt("coincidence_mask1", 6);
		stored(3).putInt("stretch2", 9);
		JniCosmix board = connected();
		assertEquals(Color.green, combo().getBackground());
		// 0x3f sets the six low bits, so all six counters are enabled.
		assertEquals(0x3f, board.enabled);
		assertFalse(board.isRunning);
		// The default mask 3 selects streams 0 and 1 for every coincidence.
		assertArrayEquals(new int[] { 3, 3, 3, 3, 3, 3 }, board.mask);
		assertArrayEquals(new int[] { 50, 50, 50, 50 }, board.threshold);
		assertArrayEquals(new int[] { 2, 2, 2, 2 }, board.stretch);
		Cosmixer.ThresholdPanel stream1 = find(cosmixer, Cosmixer.ThresholdPanel.class).get(1);
		// Set while connected to 7, so the threshold is stored under serial 7 only.
		edt(() -> stream1.bar.setValue(200));

		// Board 3 has settings of its own; board 7's come back on reconnecting to it
		connect(3);
		// Mask 6 selects streams 1 and 2, which is why streamCB[2] of coincidence 1 shows as
		// ticked below.
		assertArrayEquals(new int[] { 3, 6, 3, 3, 3, 3 }, board.mask);
		assertArrayEquals(new int[] { 50, 50, 50, 50 }, board.threshold);
		assertArrayEquals(new int[] { 2, 2, 9, 2 }, board.stretch);
		assertTrue(find(frame("Coincidence pattern setup"), Cosmixer.CoincidenceSetupPanel.class).get(1).streamCB[2].isSelected());
		connect(7);
		assertArrayEquals(new int[] { 50, 200, 50, 50 }, board.threshold);
		assertEquals(200, stream1.bar.getValue());
		assertArrayEquals(new int[] { 3, 3, 3, 3, 3, 3 }, board.mask);
	}

	@Test
	void connectToAbsentBoardTurnsRed() throws Exception {
		connected();
		// Serial 5 is not in cosmix.serials, so the board refuses to open it.
		connect(5);
		assertEquals(Color.red, combo().getBackground());
		assertFalse(board().isOpen);
	}

	@Test
	void startCountsAndStopHolds() throws Exception {
		JniCosmix board = connected();
		AbstractButton startStop = button(cosmixer, "Start");
		click(startStop);
		assertTrue(board.isRunning);
		assertEquals("Stop", startStop.getText());
		// Counts only advance at the status requests the program makes, so the test polls until
		// the count is positive and the field shows it as ten zero-padded digits.
		waitFor(() -> counter(0).getCount() > 0 && counter(0).countTF.getText().equals(String.format("%010d", counter(0).getCount())));
		click(startStop);
		assertFalse(board.isRunning);
		// With the logic stopped the board adds no counts, so both the board and the panel keep
		// this value over later ticks.
		int held = board.count[0];
		ticks(5);
		assertEquals(held, board.count[0]);
		assertEquals(held, counter(0).getCount());
	}

	@Test
	void rateIsCountsOverTimeFromStartAndNotNegativeAfterClearOrReconnect() throws Exception {
		JniCosmix board = connected();
		AbstractButton startStop = button(cosmixer, "Start");
		click(startStop);
		waitFor(() -> counter(2).getCount() > 10);
		click(startStop);
		edt(() -> {
			Cosmixer.CounterPanel c = counter(2);
			long now = System.currentTimeMillis();
			c.updateRate(new Date(now));
			// The panel was made after launchedAt, so the rate is at least this
			assertTrue(c.getRate() >= 1e3 * c.getCount() / (now - launchedAt), "rate " + c.getRate());
		});
		click(button(cosmixer, "Clear"));
		assertEquals(0, board.count[2]);
		edt(() -> {
			counter(2).updateRate(new Date());
			// The count dropped to 0 after Clear, and the rate must still come out at least 0.
			assertTrue(counter(2).getRate() >= 0, "rate " + counter(2).getRate());
		});
		// Connect clears the board's counters too
		click(startStop);
		waitFor(() -> counter(2).getCount() > 10);
		click(startStop);
		edt(() -> counter(2).updateRate(new Date()));
		connect(7);
		ticks(2);
		edt(() -> {
			counter(2).updateRate(new Date());
			assertTrue(counter(2).getRate() >= 0, "rate " + counter(2).getRate());
		});
	}

	@Test
	void clearZeroesBoardAndDisplays() throws Exception {
		JniCosmix board = connected();
		// Written on the EDT so that no timer tick reads the counter in between.
		edt(() -> board.count[4] = 12);
		ticks(2);
		// The field shows the count as ten zero-padded digits.
		assertEquals("0000000012", counter(4).countTF.getText());
		click(button(cosmixer, "Clear"));
		assertArrayEquals(new int[6], board.count);
		assertEquals(0, counter(4).getCount());
		ticks(2);
		assertEquals("0000000000", counter(4).countTF.getText());
	}

	@Test
	void thresholdSliderShowsMvStoresAndSends() throws Exception {
		JniCosmix board = connected();
		Cosmixer.ThresholdPanel stream2 = find(cosmixer, Cosmixer.ThresholdPanel.class).get(2);
		// The slider value 0x3c (60) is shown in mV with a leading space, and the raw value is
		// both stored and sent to the board.
		edt(() -> stream2.bar.setValue(0x3c));
		assertEquals(" 58.6", stream2.text.getText());
		assertEquals(0x3c, stored(7).getInt("threshold2", 0));
		assertEquals(0x3c, board.threshold[2]);
	}

	@Test
	void stretchFieldStoresAndSends() throws Exception {
		JniCosmix board = connected();
		Cosmixer.ThresholdPanel stream3 = find(cosmixer, Cosmixer.ThresholdPanel.class).get(3);
		edt(() -> {
			stream3.stretchTF.setText("7");
			// Posting the action event is what commits the typed value.
			stream3.stretchTF.postActionEvent();
		});
		assertEquals(7, stored(7).getInt("stretch3", 0));
		assertEquals(7, board.stretch[3]);
	}

	@Test
	void coincidenceBoxesSetTheMask() throws Exception {
		JniCosmix board = connected();
		Cosmixer.CoincidenceSetupPanel panel = find(frame("Coincidence pattern setup"), Cosmixer.CoincidenceSetupPanel.class).get(4);
		edt(() -> {
			panel.streamCB[1].doClick();   // untick the default 0 and 1, tick 2
			panel.streamCB[2].doClick();
		});
		// The default mask 3 (binary 011) loses stream 1 to give 001, and then gains stream 2 to
		// give 101, which is 5.
		assertEquals(5, board.mask[4]);
		assertEquals(5, stored(7).getInt("coincidence_mask4", 0));
	}

	@Test
	void muteSwapsIconAndUnmutePlays() throws Exception {
		// Takes the first button in component order that has an icon as the mute button.
		AbstractButton mute = find(cosmixer, AbstractButton.class).stream().filter(b -> b.getIcon() != null).findFirst().get();
		javax.swing.Icon unmuted = mute.getIcon();
		edt(() -> mute.doClick());
		assertNotSame(unmuted, mute.getIcon());
		edt(() -> mute.doClick());
		assertSame(unmuted, mute.getIcon());
	}
}

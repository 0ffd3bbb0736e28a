/*
 * Test helper that starts the program once per JVM, finds its frames and components by type, title
 * or text, and runs actions on the Swing event dispatch thread. launch removes the stored Cosmixer
 * preferences, records launchedAt, calls main and waits for both the main and the coincidence
 * frames. connect and combo search from main, so launch must run first. Component state is read
 * and changed through edt. waitFor polls a condition on the EDT every 50 ms for up to 10 s, and
 * ticks builds on it to wait for timer ticks. board reads the program's private static usb field
 * by reflection to reach the JniCosmix object.
 */
package mjg.instrument;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/** Starts Cosmixer as main() does, with the stand-in board, and drives it through its components. */
class Program {
	static Cosmixer main;
	static long launchedAt;

	// Starts the program once for this JVM, with no stored settings
	static Cosmixer launch() throws Exception {
		if (main == null) {
			// removeNode also drops every per-serial child node, so each serial starts with
			// default settings.
			Preferences.userNodeForPackage(Cosmixer.class).node("Cosmixer").removeNode();
			launchedAt = System.currentTimeMillis();
			Cosmixer.main(new String[0]);
			waitFor(() -> frame("Coincidence pattern setup") != null && mainFrame() != null);
			main = mainFrame();
		}
		return main;
	}

	static Cosmixer mainFrame() {
		for (Frame f : Frame.getFrames()) {
			// Checks isShowing so that only a visible Cosmixer frame counts.
			if (f instanceof Cosmixer && f.isShowing()) {
				return (Cosmixer) f;
			}
		}
		return null;
	}

	static Frame frame(String title) {
		for (Frame f : Frame.getFrames()) {
			// Returns the first frame with exactly this title, or null when there is none.
			if (title.equals(f.getTitle())) {
				return f;
			}
		}
		return null;
	}

	// The board, as the program opened it
	static JniCosmix board() throws Exception {
		Field usb = Cosmixer.class.getDeclaredField("usb");
		usb.setAccessible(true);
		// get(null) works only because usb is a static field.
		return (JniCosmix) usb.get(null);
	}

	/**
	 * Searches depth-first, adding each parent before its children in getComponents order, so
	 * tests can rely on indexes into the list.
	 */
	static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	static AbstractButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	// Runs on the event dispatch thread, between timer ticks
	static <T> T edt(Callable<T> call) throws Exception {
		// One-element arrays carry the result and any exception out of the lambda, and the
		// exception is rethrown on the calling thread.
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	static void edt(Runnable run) throws Exception {
		// An exception thrown by run reaches the caller wrapped in an InvocationTargetException
		// from invokeAndWait.
		SwingUtilities.invokeAndWait(run);
	}

	// A mouse click as the user makes it: press, release, click
	static void click(Component c) throws Exception {
		edt(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				// Only the press carries BUTTON1_DOWN_MASK; all three events are sent at (5, 5)
				// with a click count of 1.
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
						id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	// Picks the serial in the device combo and presses Connect
	static void connect(int serial) throws Exception {
		edt(() -> {
			Cosmixer.DeviceControlPanel device = find(main, Cosmixer.DeviceControlPanel.class).get(0);
			device.deviceSerialCombo.setSelectedItem(Integer.toString(serial));
			// doClick fires the Connect button's action listeners synchronously inside this EDT
			// call.
			device.connectButton.doClick();
		});
	}

	static JComboBox<?> combo() {
		return find(main, Cosmixer.DeviceControlPanel.class).get(0).deviceSerialCombo;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition runs on the EDT, so it reads component and board state between ticks.
		while (!edt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	// Waits until the timer has ticked n more times
	static void ticks(int n) throws Exception {
		// The starting count is read on the EDT so that the wait counts exactly n further ticks.
		int start = edt(() -> main.ticks);
		waitFor(() -> main.ticks >= start + n);
	}
}

package mjg.instrument;

import java.util.Random;

/**
 * Stand-in for the "MJG Cosmic" USB counter board and its JNI driver, which can't be had here.
 * It keeps what Cosmixer writes to the board, draws one event at each MCU status request and counts
 * the coincidences, so the program runs without the hardware. Every call returns 0 on success.
 * The boards present are the serial numbers in the system property cosmix.serials (comma-separated,
 * default 1); the four ADC words come from cosmix.adc (comma-separated, default all 0).
 */
public class JniCosmix {
	boolean isOpen;
	boolean isRunning;   // coincidence logic on
	int enabled;   // one bit per enabled counter
	int[] mask = new int[Cosmixer.nCoincidences];
	int[] count = new int[Cosmixer.nCoincidences];
	int[] threshold = new int[Cosmixer.nStreams];
	int[] stretch = new int[Cosmixer.nStreams];
	private int[] request = new int[68];   // last read request, answered by mjgRead
	private Random random = new Random();

	// Comma-separated integers of a system property
	private static int[] property(String name, String defaultValue) {
		String[] items = System.getProperty(name, defaultValue).split(",");
		int[] values = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			values[i] = Integer.parseInt(items[i].trim());
		}
		return values;
	}

	public int enumerateUSB(String product, int[] serial) {
		int[] present = property("cosmix.serials", "1");
		int n = Math.min(present.length, serial.length);
		System.arraycopy(present, 0, serial, 0, n);
		return n;
	}

	public int mjgOpenUSB(String product, int serial) {
		isOpen = false;
		for (int present : property("cosmix.serials", "1")) {
			isOpen |= (present == serial);
		}
		return isOpen ? 0 : 1;
	}

	public int mjgCloseUSB() {
		isOpen = false;
		return 0;
	}

	public int mjgWrite(int[] buf) {
		if (!isOpen) {
			return 1;
		}
		if ((buf[0] & Cosmixer.OpWriteExec) == 0) {   // read request, kept for mjgRead
			request = buf.clone();
			if (request[0] == Cosmixer.OpMCUStatus) {
				drawEvent();
			}
			return 0;
		}
		int op = buf[0] & 0x7f;
		int data = buf[1];
		int value = buf[4] | buf[5] << 8;
		System.out.println(String.format("board: op 0x%02x data %d value 0x%04x", op, data, value));
		switch (op) {
		case Cosmixer.OpCtrEnable:
			enabled = value;
			isRunning = (data != 0);
			break;
		case Cosmixer.OpCtrClear:
			for (int i = 0; i < count.length; i++) {
				if ((value & (1 << i)) != 0) {
					count[i] = 0;
				}
			}
			break;
		case Cosmixer.OpMaskReq:
			mask[data] = value;
			break;
		case Cosmixer.OpStreamStretch:
			stretch[data] = value;
			break;
		case Cosmixer.OpMDAC:
			// Stream 8 - bits 4-7; the threshold's high nibble in bits 0-3, its low nibble in 12-15
			threshold[8 - ((value >> 4) & 0xf)] = (value & 0xf) << 4 | (value >> 12) & 0xf;
			break;
		}
		return 0;
	}

	public int mjgRead(int[] buf) {
		if (!isOpen) {
			return 1;
		}
		if (request[0] == Cosmixer.OpCtrVal) {   // count big-endian in bytes 4-7
			int n = count[request[1]];
			for (int i = 0; i < 4; i++) {
				buf[4 + i] = (n >>> (24 - 8 * i)) & 0xff;
			}
		} else if (request[0] == Cosmixer.OpMCUStatus) {   // ADC words low byte first in bytes 8-15
			int[] adc = property("cosmix.adc", "0,0,0,0");
			for (int i = 0; i < 4; i++) {
				buf[8 + 2 * i] = adc[i] & 0xff;
				buf[9 + 2 * i] = (adc[i] >> 8) & 0xff;
			}
		}
		return 0;
	}

	// Each stream fires with chance (255 - threshold) / 255; while the logic runs, each enabled
	// counter with a mask counts when every stream of its mask fired.
	private void drawEvent() {
		int fired = 0;
		for (int i = 0; i < threshold.length; i++) {
			if (random.nextInt(255) >= threshold[i]) {
				fired |= 1 << i;
			}
		}
		for (int i = 0; isRunning && i < count.length; i++) {
			if ((enabled & (1 << i)) != 0 && mask[i] != 0 && (mask[i] & fired) == mask[i]) {
				count[i]++;
			}
		}
	}
}

/*
 * Drives the data logger window opened by the Log data... button. It covers logging to a temporary
 * file at a one-second interval, an empty file name that leaves logging off, and the charts filled
 * at a minute's tick. Counts are written straight into the board and the ADC words come from
 * cosmix.adc, so the fields after each line's timestamp are predictable.
 */
package mjg.instrument;

import static mjg.instrument.Program.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data logger window: logging to a file and the charts, on board 1 with ADC words 7, -8, 9, 300. */
class DataLoggerControlTest {
	static Cosmixer cosmixer;
	static DataLoggerControl logger;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("cosmix.adc", "7,-8,9,300");
		cosmixer = launch();
		connect(1);
		edt(() -> button(cosmixer, "Log data...").doClick());
		assertTrue(frame("Data logger").isShowing());
		logger = find(frame("Data logger"), DataLoggerControl.class).get(0);
	}

	@Test
	void loggingWritesALineEachIntervalUntilStopped(@TempDir Path dir) throws Exception {
		JniCosmix board = board();
		// Copied on the EDT so that each logged line reads the six counts together.
		edt(() -> System.arraycopy(new int[] { 1, 2, 3, 4, 5, 60 }, 0, board.count, 0, 6));
		File file = dir.resolve("log.csv").toFile();
		edt(() -> {
			logger.fileTF.setText(file.getPath());
			// One second is the spinner's minimum, so two lines arrive quickly.
			logger.intervalSpinner.setValue(1);
			logger.logButton.doClick();
		});
		assertTrue(logger.isLogging());
		waitFor(() -> lines(file).size() >= 2);
		edt(() -> logger.logButton.doClick());
		assertFalse(logger.isLogging());
		List<String> lines = lines(file);
		for (String line : lines) {
			// Each line holds a timestamp, the six counts and the four ADC words, all separated by
			// " , ".
			assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d , 1 , 2 , 3 , 4 , 5 , 60 , 7 , -8 , 9 , 300"), line);
		}
		// Ten ticks after stopping, the file must have gained no lines.
		ticks(10);
		assertEquals(lines.size(), lines(file).size());
	}

	static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (Exception e) {
			// A file not yet created reads as empty, so waitFor keeps polling instead of failing.
			return List.of();
		}
	}

	@Test
	void emptyFileNameLeavesLoggingOff() throws Exception {
		edt(() -> {
			// FileWriter cannot open an empty path, so the handler's catch turns the toggle off.
			logger.fileTF.setText("");
			logger.logButton.doClick();
		});
		assertFalse(logger.isLogging());
		assertFalse(logger.logButton.isSelected());
	}

	@Test
	void chartsTakeRateOfCounterCAndCalibratedAdc3EachMinute() throws Exception {
		Cosmixer.AdcCalibrationPanel calibration = find(frame("ADC calibration"), Cosmixer.AdcCalibrationPanel.class).get(0);
		JniCosmix board = board();
		edt(() -> {
			System.arraycopy(new int[] { 0, 0, 30, 0, 0, 0 }, 0, board.count, 0, 6);
			calibration.scaleTF[3].setText("2");
			// Sets ticks one short of 60000 / sleepyTime; if sleepyTime were 500, ticks would be
			// set to 119 and the next tick would make it 120.
			cosmixer.ticks = 60 * 1000 / cosmixer.sleepyTime - 1;   // the next tick is a minute's
		});
		ticks(1);
		assertEquals(1, logger.rateSeries.getItemCount());
		assertEquals(1, logger.hvSeries.getItemCount());
		double rate = find(cosmixer, Cosmixer.CounterPanel.class).get(2).getRate();
		assertTrue(rate > 0);
		assertEquals(rate, logger.rateSeries.getValue(0).doubleValue());
		// The raw word 300 on ADC channel 3 times the entered scale 2 gives 600.
		assertEquals(600.0, logger.hvSeries.getValue(0).doubleValue());
	}
}

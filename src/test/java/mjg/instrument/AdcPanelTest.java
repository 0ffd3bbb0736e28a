/*
 * Checks the ADC fields on the main window, the scale and offset entered in the calibration window
 * as applied to both the ADC field and the HV monitor, and the reload of stored calibration on
 * connect. The board's four ADC words come from the cosmix.adc property, which the board reads at
 * each status request.
 */
package mjg.instrument;

import static mjg.instrument.Program.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ADC panel, its calibration and the HV monitor, on board 1 with ADC words 100, 20, -5, 980. */
class AdcPanelTest {
	static Cosmixer cosmixer;
	static Cosmixer.AdcPanel adcPanel;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("cosmix.adc", "100,20,-5,980");
		cosmixer = launch();
		adcPanel = find(cosmixer, Cosmixer.AdcPanel.class).get(0);
		connect(1);
		// Two timer ticks are enough for the fields to show a fresh reading.
		ticks(2);
	}

	static String[] shown() throws Exception {
		return edt(() -> new String[] { adcPanel.adcTF[0].getText(), adcPanel.adcTF[1].getText(),
				adcPanel.adcTF[2].getText(), adcPanel.adcTF[3].getText() });
	}

	static void enter(JTextField field, String text) throws Exception {
		edt(() -> {
			field.setText(text);
			// setText alone fires no ActionEvent; posting one runs the field's listeners as
			// pressing Enter would.
			field.postActionEvent();
		});
	}

	@Test
	void calibrationIsAppliedWhereverShownAndReloadedOnConnect() throws Exception {
		// Each expected string carries six significant digits, as the panel formats them.
		assertArrayEquals(new String[] { "100.000", "20.0000", "-5.00000", "980.000" }, shown());
		edt(() -> button(cosmixer, "Calibration...").doClick());
		assertTrue(frame("ADC calibration").isShowing());
		Cosmixer.AdcCalibrationPanel calibration = find(frame("ADC calibration"), Cosmixer.AdcCalibrationPanel.class).get(0);
		enter(calibration.scaleTF[0], "0.5");
		enter(calibration.offsetTF[0], "10");
		ticks(2);
		// The expected 55 matches (100 + 10) × 0.5: the offset is added to the raw word before the
		// scale is applied.
		assertEquals("55.0000", shown()[0]);
		Cosmixer.HvPanel hv = find(frame("HV monitor"), Cosmixer.HvPanel.class).get(0);
		assertEquals("55.0000", hv.vmonTF.getText());

		// Connecting loads the board's stored calibration
		edt(() -> calibration.scaleTF[0].setText("2.0"));
		connect(1);
		assertEquals("0.5", calibration.scaleTF[0].getText());
		assertEquals("10", calibration.offsetTF[0].getText());
	}

	@Test
	void hvMonitorShowsChannelZeroAsVoltageAndOneAsCurrent() throws Exception {
		edt(() -> button(cosmixer, "HV monitor...").doClick());
		assertTrue(frame("HV monitor").isShowing());
		Cosmixer.HvPanel hv = find(frame("HV monitor"), Cosmixer.HvPanel.class).get(0);
		ticks(2);
		// Compared with whatever channel 0 shows, because another test in this class may have
		// changed channel 0's calibration first.
		assertEquals(shown()[0], hv.vmonTF.getText());
		// Channel 1's raw word 20 has no calibration entered, so it shows as 20.0000.
		assertEquals("20.0000", hv.imonTF.getText());
	}
}

/*
 * Panel that appends timestamped records to a file while its toggle button is selected, and plots
 * two time series below the controls. The open FileWriter is the state everything shares: the
 * toggle handler creates it on selection and closes and nulls it on deselection, and isLogging
 * reports whether it exists. Callers must check isLogging, call writeTimestamp, write the record's
 * fields through getStream, then call flush to end the line. writeTimestamp and flush use the
 * stream directly, so they need logging to be on. updateCharts adds one point per series, keyed to
 * the second.
 */
package mjg.instrument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

// Data logger control panel
// File name, logging interval and start/stop toggle; charts of counter C's rate and ADC 3
public class DataLoggerControl extends JPanel implements ActionListener {
	/**
	 * Holds the path passed to FileWriter; an empty text makes the open fail, and the handler then
	 * turns the toggle back off.
	 */
	JTextField fileTF;
	JSpinner intervalSpinner;   // Logging interval in s, at least 1
	JToggleButton logButton;
	private FileWriter stream;   // Open while logging
	/**
	 * Fed only by updateCharts; shown by the upper chart, in the order the charts are added to the
	 * 2 by 1 grid.
	 */
	TimeSeries rateSeries;
	TimeSeries hvSeries;

	public DataLoggerControl() {
		super();  // Call base constructor
		this.setLayout(new BorderLayout());

		JPanel controls = new JPanel(new GridLayout(1, 5));
		TitledBorder panelTitle = BorderFactory.createTitledBorder("Data logging");
		controls.setBorder(panelTitle);
		controls.add(new JLabel("File"));
		fileTF = new JTextField("cosmixer.csv");
		fileTF.setColumns(16);
		controls.add(fileTF);
		controls.add(new JLabel("Interval [s]"));
		// Starts at 10 and steps by 1 up to 3600, so getLoggingInterval always returns an Integer
		// from 1 to 3600.
		intervalSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 3600, 1));
		controls.add(intervalSpinner);
		logButton = new JToggleButton("Start logging");
		logButton.addActionListener(this);
		controls.add(logButton);
		add(controls, BorderLayout.NORTH);

		// Time charts, a point a minute
		rateSeries = new TimeSeries("Counter C");
		hvSeries = new TimeSeries("ADC 3");
		JPanel charts = new JPanel(new GridLayout(2, 1));
		charts.add(makeChart("Rate", "Rate [Hz]", rateSeries));
		charts.add(makeChart("ADC 3", "ADC 3", hvSeries));
		add(charts, BorderLayout.CENTER);
	}

	private ChartPanel makeChart(String title, String axis, TimeSeries series) {
		JFreeChart chart = ChartFactory.createTimeSeriesChart(title, "Time", axis,
				new TimeSeriesCollection(series));
		// Mark each point, so the first one shows before there is a line
		((XYLineAndShapeRenderer) chart.getXYPlot().getRenderer()).setDefaultShapesVisible(true);
		ChartPanel panel = new ChartPanel(chart);
		// Each chart asks for 600 by 250, and the grid stacks the two charts vertically.
		panel.setPreferredSize(new Dimension(600, 250));
		return panel;
	}

	// Action events - start/stop logging
	public void actionPerformed(ActionEvent ev) {
		if (logButton.isSelected()) {
			try {
				// The second argument opens the file in append mode, so restarting logging to the
				// same name adds lines after the earlier ones instead of truncating the file.
				stream = new FileWriter(fileTF.getText(), true);   // Append
				logButton.setText("Stop logging");
			} catch (IOException e) {
				System.out.println("Can't open log file " + fileTF.getText() + ": " + e.getMessage());
				// setSelected fires no ActionEvent, so this does not re-enter the handler; it
				// keeps the button consistent with isLogging, which stays false because stream was
				// never set.
				logButton.setSelected(false);
			}
		} else {
			try {
				// Deselection only follows a successful open, since a failed open turns the button
				// off again; so stream is non-null here.
				stream.close();
			} catch (IOException e) {
				System.out.println("Error closing log file");
			}
			// Nulling the stream is what turns isLogging off, and this happens even if close
			// threw.
			stream = null;
			logButton.setText("Start logging");
		}
	}

	public int getLoggingInterval() {
		// The spinner model was built from int values, so its value is an Integer and the cast
		// holds.
		return ((Integer) intervalSpinner.getValue()).intValue();
	}

	public boolean isLogging() {
		return stream != null;
	}

	public FileWriter getStream() {
		return stream;
	}

	// Begin a record with date and time
	public void writeTimestamp(Date dateTime) {
		try {
			// Writes the date as year-month-day, a space and the 24-hour time, then the " , "
			// separator that the following fields also use.
			stream.write(String.format("%1$tF %1$tT , ", dateTime));
		} catch (IOException e) {
			System.out.println("Logging exception");
		}
	}

	// End the record
	public void flush() {
		try {
			// The line separator closes the record, and flushing right away lets the file be read
			// line by line while logging continues.
			stream.write(System.lineSeparator());
			stream.flush();
		} catch (IOException e) {
			System.out.println("Logging exception");
		}
	}

	public void updateCharts(Date dateTime, double rate, double hv) {
		// addOrUpdate replaces a value already stored for the same second, so two calls within one
		// second leave one point and do not throw.
		rateSeries.addOrUpdate(new Second(dateTime), rate);
		hvSeries.addOrUpdate(new Second(dateTime), hv);
	}
}

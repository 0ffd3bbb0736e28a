package mjg.instrument;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main window. A Swing timer polls the six counters and the four ADC words over the JNI USB link
 * every sleepyTime ms. All polling and handlers run on the event dispatch thread, and USB I/O is
 * skipped while isUsbOpen is false.
 */
public class Cosmixer extends JFrame implements ActionListener {
	Preferences rootPrefs;
	Preferences prefs;
	private Timer timer;
	int  ticks;
	int sleepyTime = 200;   //  In msec.

	// USB vars...
	private static JniCosmix usb;   // JNI interface
	/**
	 * Static gate checked by every USB read and write. It is cleared on any read or write failure.
	 */
	private static boolean isUsbOpen = false;  // Set true once USB open
	private static boolean isMuted = false;  // Set true to disable sounds

	// Constants ...
	static final int nCoincidences = 6;   // number of coincidence counters
	static final int nStreams = 4;   // number of size streams
	// USB request defines ...
	static final int OpCtrVal = 0x00;   // Read value value
	static final int OpCtrEnable = 0x01;   // coincidence logic enable
	static final int OpCtrClear = 0x02;   // clear coincidence counter
	static final int OpCtrTime= 0x03;   // Read timestamp
	
	static final int OpMCUStatus = 0x10;   // Read MCU status
	
	static final int OpMDAC = 0x20;   // interface to MAX5307 DAC
	static final int OpMaskReq = 0x08;  // Set coincidence request mask
	static final int OpMaskVeto = 0x09;  // Set coincidence veto mask
	static final int OpStreamStretch = 0x0a;  // Set number of pulse stretches for stream
	
	static final int OpWriteExec = 0x80;   // Write data 2 byte

	// ADC
	// Stores the last 4 converted values
	short [] adc;   

	// GUI components
	private DeviceControlPanel deviceControlPanel;  // Device control panel: open USB, set serial #
	private DataLoggerControl dataLoggerControl;  // Data logger control panel
	private JFrame logDataFrame;  // Frame for data logger
	private JButton ClearButton;
	private CounterPanel [] counterPanel;
	private JLabel MainLabel;
	private JButton LogData;
	private JButton mute;
	private JToggleButton StartStopButton;
	private ThresholdPanel [] thresholdPanel;
	private CoincidenceSetupPanel [] coPanels;
	private AdcCalibrationPanel adcCalibrationPanel;
	private JFrame adcCalibrationFrame;
	private AdcPanel adcPanel;
	private JFrame hvFrame;
	private HvPanel hvPanel;
	private URL audioURL;   // for sound ticks on coincidences
	private AudioClip audioClip;
	private ImageIcon mutedIcon;  // Muted and unmuted icons for mute button
	private ImageIcon unmutedIcon;

	public Cosmixer() {
		// .../mjg/instrument/Cosmixer needs to be the top-level key in the registry hierarchy
		// so the application can persist user prefs beteen sessions
		// Know this is a Class in the mjg.instrument package so just hardwire
		rootPrefs = Preferences.userNodeForPackage(Cosmixer.class).node("Cosmixer");   // top-level node
		/*
		 prefs.node() reeds to location of node relative to current node... Go back to root node for general nodes
		 Cosmixer prefs is always relative to the root node
		 */
		prefs = Preferences.userNodeForPackage(Cosmixer.class).
				node("Cosmixer/" + Integer.toString(0));   // Use serial # 0 initially

		getContentPane().setLayout(new BorderLayout());
		setJMenuBar(new JMenuBar());
		adc = new short[4];  // Stores last 4 ADC values
		initComponents();
		// Start regular update timer
		timer = new Timer(sleepyTime, this);
		timer.setInitialDelay(0);  //  No delay on startup
		// Without coalescing, ticks that fall behind are all delivered, so the tick count keeps
		// pace with the modulo schedules in actionPerformed.
		timer.setCoalesce(false);  // Play catchup
		// Started only after initComponents, because the first tick fires at once and reads every
		// panel.
		timer.start();

	}

	// Check the status each time this function is invoked
	// Request ADC values
	// Keep number of data requests down
	public void updateStatus() {
		// Read ADC, MCU status
		int[] requestByte = new int[68];
		int[] replyBytes = new int[68];

		// Request ADC[0..3]
		requestByte[0] = OpMCUStatus;
		requestByte[1] = 0;
		requestByte[2] = 4;  // Read 4 bytes
		requestByte[3] = 0;    // 0
		requestByte[4] = 0x0c; // byte offset = 12

		// On failure the device is closed and marked closed, which silences every later request
		// until the user connects again. The red combo shows the loss.
		try {
			sendUSB(requestByte);
			getUSB(replyBytes);
		} catch (IOException e) {
			usb.mjgCloseUSB();
			isUsbOpen = false;
			deviceControlPanel.deviceSerialCombo.setBackground(Color.red);  // Signal
		}
		// Positive ADC
		// Use short to convert to signed value
		// Shift value 1st then promote to short to appropriate sig-bit
		adc[0] = (short)(((replyBytes[9] & 0xff) << 8) | (replyBytes[8] & 0xff));
		adc[1] = (short)(((replyBytes[11] & 0xff) << 8) | (replyBytes[10] & 0xff));
		adc[2] = (short)(((replyBytes[13] & 0xff) << 8) | (replyBytes[12] & 0xff));
		adc[3] = (short)(((replyBytes[15] & 0xff) << 8) | (replyBytes[14] & 0xff));
	}


	public void actionPerformed(ActionEvent ev) {
		// Swing Timer events carry a null action command, which separates timer ticks from other
		// action events.
		if (ev.getActionCommand() == null) {
			ticks++;  // Count update time ticks
			Date dateTime = new Date();  // date/time
			// UI updates
			// Coincidence rate, counts and thresholds
			for (int i = 0; i < nCoincidences; i++) {
				counterPanel[i].updateCount();
			}
			// Update status
			updateStatus();
			// Display values
			for (int i = 0; i < nStreams; i++) {
				// adc has four entries, so nStreams must not exceed 4.
				adcPanel.setValue(i, adc[i]);
			}
			// Channel 0 is shown as voltage and channel 1 as current, each through its
			// calibration.
			hvPanel.setValue(adc[0], adc[1]);

			// Update rate every 100 ticks
			if (ticks % 100 == 0) {
				for (int i = 0; i < nCoincidences; i++) {
					counterPanel[i].updateRate(dateTime);
				}
			}

			// Log data if enabled (and write log data)
			int ticksPerSecond = 1000 / sleepyTime;  // Sleep time affects number of ticks per sec
			// At 200 ms, ticksPerSecond is 5, so a 10 s logging interval logs every 50 ticks. The
			// interval must be at least 1: zero makes logTicks 0 and the modulo throws
			// ArithmeticException even when logging is off, because it is evaluated before
			// isLogging().
			int logTicks = ticksPerSecond * dataLoggerControl.getLoggingInterval();
			if (ticks % logTicks == 0 && dataLoggerControl.isLogging()) {
				dataLoggerControl.writeTimestamp(dateTime);
				for (int i = 0; i < nCoincidences; i++) {
					counterPanel[i].writeData(dataLoggerControl.getStream());
				}
				try {
					dataLoggerControl.getStream().write(String.format("%1$d , %2$d , %3$d , %4$d",
							adc[0], adc[1], adc[2], adc[3]));
				} catch (IOException e) {
					System.out.println("Error logging pressure");
				}
				// Flush the file stream
				dataLoggerControl.flush();
			}
			
			// Update chart every 60s
			int ticksPerMin = ticksPerSecond * 60;  // Sleep time affects number of ticks per sec
			// At 200 ms this is every 300 ticks. The chart takes counter C's last rate, which is
			// only as fresh as the last 100-tick update, together with ADC channel 3 through its
			// calibration.
			if( ticks % ticksPerMin == 0 ){
				double hv = adcCalibrationPanel.calibrate( 3, adc[3] );
				dataLoggerControl.updateCharts(dateTime, counterPanel[2].getRate(), hv);
			}
		}
	}

	private void initComponents() {
		// Load icons etc...
		try {
			// Load icons for mute button
			URL tmpURL = Cosmixer.class.getResource("muted24.gif");
			mutedIcon = new ImageIcon(tmpURL);
			tmpURL = Cosmixer.class.getResource("unmuted24.gif");
			unmutedIcon = new ImageIcon(tmpURL);
			// Load Audio clip for ticks on coincidences
			audioURL = Cosmixer.class.getResource("ding.wav");
			audioClip = Applet.newAudioClip(audioURL);
		} catch (Exception e) {
			System.out.println("AudioClip exception");
		}

		MainLabel = new JLabel();
		StartStopButton = new JToggleButton();
		LogData = new JButton();
		ClearButton = new JButton();
		// Calibration thresholds and length parameters
		thresholdPanel = new ThresholdPanel[ nStreams ];
		thresholdPanel[0] = new ThresholdPanel( 0 );
		thresholdPanel[1] = new ThresholdPanel( 1 );
		thresholdPanel[2] = new ThresholdPanel( 2 );
		thresholdPanel[3] = new ThresholdPanel( 3 );
		// Counter panels
		
		counterPanel = new CounterPanel [ nCoincidences ];
		counterPanel[0] = new CounterPanel( 0,"Counter A", 32, Color.yellow, false);
		counterPanel[1] = new CounterPanel( 1,"Counter B", 32, Color.yellow, false);
		counterPanel[2] = new CounterPanel( 2,"Counter C", 32, Color.yellow, false);
		counterPanel[3] = new CounterPanel( 3,"Counter D", 32, Color.yellow, false);
		counterPanel[4] = new CounterPanel( 4,"Counter E", 32, Color.yellow, false);
		counterPanel[5] = new CounterPanel( 5,"Counter F", 32, Color.yellow, false);

		// Create logDataFrame
		logDataFrame = new JFrame("Data logger");
		// Data logging control...
		dataLoggerControl = new DataLoggerControl();
		logDataFrame.getContentPane().add(dataLoggerControl);
		logDataFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		logDataFrame.pack();
		// Create layout manager
		Container contentPane = getContentPane();
		JPanel uppanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		uppanel.setLayout(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 1.0;
		c.weighty = 1.0;


		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});

		MainLabel.setFont(new java.awt.Font("Comic Sans MS", 1, 36));
		MainLabel.setHorizontalAlignment(SwingConstants.CENTER);
		MainLabel.setText("Cosmixer");
		gridbag.setConstraints(MainLabel, c);
		uppanel.add(MainLabel);

		deviceControlPanel = new DeviceControlPanel();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(deviceControlPanel, c);
		uppanel.add(deviceControlPanel);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;

		// Create ADC panel (will invoke calibration panel)
		adcPanel = new AdcPanel();
                // Create ADC calibration panel
		adcCalibrationPanel = new AdcCalibrationPanel();
		adcCalibrationFrame = new JFrame("ADC calibration");
		adcCalibrationFrame.getContentPane().add(adcCalibrationPanel);
		// Set default close operation as hide
		adcCalibrationFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		adcCalibrationFrame.pack();

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(adcPanel, c);
		uppanel.add(adcPanel);
		
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		// Create HV monitor panel
		hvPanel = new HvPanel();
		hvFrame = new JFrame("HV monitor");
		hvFrame.getContentPane().add(hvPanel);
		hvFrame.setDefaultCloseOperation( JFrame.HIDE_ON_CLOSE);
		hvFrame.pack();

		// Threshold calibration
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(thresholdPanel[0], c);
		uppanel.add(thresholdPanel[0]);
		// Reset layout
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		
		// Threshold calibration
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(thresholdPanel[1], c);
		uppanel.add(thresholdPanel[1]);
		// Reset layout
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;

		// Threshold calibration
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(thresholdPanel[2], c);
		uppanel.add(thresholdPanel[2]);
		// Reset layout
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;

		// Threshold calibration
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(thresholdPanel[3], c);
		uppanel.add(thresholdPanel[3]);
		// Reset layout
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;

		// Counters (note fill is NONE for proper sizing)
		gridbag.setConstraints(counterPanel[0], c);
		uppanel.add(counterPanel[0]);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(counterPanel[1], c);
		uppanel.add(counterPanel[1]);
		// Reset layout
		c.gridwidth = 1;
		
		// Counters (note fill is NONE for proper sizing)
		gridbag.setConstraints(counterPanel[2], c);
		uppanel.add(counterPanel[2]);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(counterPanel[3], c);
		uppanel.add(counterPanel[3]);
		// Reset layout
		c.gridwidth = 1;
		
		// Counters (note fill is NONE for proper sizing)
		gridbag.setConstraints(counterPanel[4], c);
		uppanel.add(counterPanel[4]);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(counterPanel[5], c);
		uppanel.add(counterPanel[5]);
		// Reset layout
		c.gridwidth = 1;
		
		// Add control buttons
		JPanel buttonPanel = makeButtonPanel();
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(buttonPanel, c);
		uppanel.add(buttonPanel);
		// Reset layout
		c.gridwidth = 1;

		contentPane.add(uppanel, BorderLayout.NORTH);

		// Coincidence counter control and display
		coPanels = new CoincidenceSetupPanel[ nCoincidences ];
		// Create frame for coincidence setup
		JFrame coFrame = new JFrame( "Coincidence pattern setup");
		// Three rows by two columns hold the six coincidence panels. The frame is shown at
		// startup.
		coFrame.setLayout( new GridLayout( 3, 2 ));
		for( int i = 0; i < nCoincidences; ++i ){
			coPanels[ i ] = new CoincidenceSetupPanel( i );
			coFrame.getContentPane().add( coPanels[ i ] );
		}
		// Set default close operation as hide
		coFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		// Generate window
		coFrame.pack();
		// Display it
		coFrame.setVisible( true );

	}

	private JPanel makeButtonPanel() {
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		panel.setLayout(gridbag);
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 1.0;
		c.weighty = 1.0;

		// Start/stop button
		StartStopButton.setFont(new java.awt.Font("Comic Sans MS", 1, 14));
		StartStopButton.setText("Start");
		StartStopButton.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent evt) {
				StartStopButtonMouseClicked(evt);
			}
		});
		gridbag.setConstraints(StartStopButton, c);
		panel.add(StartStopButton);

		//Clear count button
		ClearButton.setFont(new java.awt.Font("Comic Sans MS", 1, 14));
		ClearButton.setText("Clear");
		ClearButton.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent evt) {
				ClearButtonMouseClicked(evt);
			}
		});
		gridbag.setConstraints(ClearButton, c);
		panel.add(ClearButton);

		LogData.setFont(new java.awt.Font("Comic Sans MS", 1, 14));
		LogData.setText("Log data...");
		LogData.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				LogDataActionPerformed(evt);
			}
		});
		gridbag.setConstraints(LogData, c);
		panel.add(LogData);

		// Mute enable button
		mute = new JButton(unmutedIcon);
		mute.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				MuteActionPerformed(evt);
			}
		});
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(mute, c);
		panel.add(mute);
		return panel;
	}

	// GUI event handlers
	private void LogDataActionPerformed(java.awt.event.ActionEvent evt) {
		// Display data logger settings dialogue
		logDataFrame.setVisible(true);
	}

	private void MuteActionPerformed(java.awt.event.ActionEvent evt) {
		if (isMuted) {
			mute.setIcon(unmutedIcon);
			isMuted = false;
			// Unmuting plays the clip once as an audible check.
			audioClip.play();
		} else {
			mute.setIcon(mutedIcon);
			isMuted = true;
		}
	}

	private void ClearButtonMouseClicked(java.awt.event.MouseEvent evt) {
		// Clear coincidences
		sendWriteOp(OpCtrClear, 0, 0x3f);

		// Clear display
		for (int i = 0; i < nCoincidences; i++) {
			counterPanel[i].clear();
		}
	}

	private void StartStopButtonMouseClicked(java.awt.event.MouseEvent evt) {
		// Start/stop the machine
		int logicEnable;
		if (StartStopButton.isSelected()) {
			logicEnable = 1;
			StartStopButton.setText("Stop");
		} else {
			logicEnable = 0;
			StartStopButton.setText("Start");
		}
		// 0x3f sets the low six bits, as many as nCoincidences. The data is 1 while the toggle is
		// selected and 0 otherwise.
		sendWriteOp(OpCtrEnable, logicEnable, 0x3f);
	}


	/**
	 * Exit the Application
	 */
	private void exitForm(java.awt.event.WindowEvent evt) {
		// The close call is made even when no device was opened.
		usb.mjgCloseUSB();
		isUsbOpen = false;
		System.exit(0);
	}



	private static void sendWriteOp(int op, int data, int value) {
		int[] requestByte = new int[68];
		int[] replyBytes = new int[68];

		// Setting 0x80 on the opcode marks a write. Byte 1 carries the data argument (a counter or
		// stream index, or the enable flag), byte 2 the length 2, and bytes 4..5 the value low
		// byte first; 0x3f goes out as 0x3f, 0x00. Only the low 16 bits of value are sent. A
		// failed write closes the device but, unlike the read paths, leaves the combo colour
		// unchanged.
		requestByte[0] = op | OpWriteExec;
		requestByte[1] = data;
		requestByte[2] = 2;
		requestByte[3] = 0;
		requestByte[4] = value & 0xff;
		requestByte[5] = (value >> 8) & 0xff;   // most sig byte
		// Pad data with zeros - not reqd
		try {
			sendUSB(requestByte);
		} catch (IOException e) {   // request failed - possible device disconnect
			usb.mjgCloseUSB();
			isUsbOpen = false;
		}
	}

	// Does nothing unless the device is open
	private static void getUSB(int[] buf) throws IOException {
		if (!isUsbOpen) {
			return;
		}
		// A non-zero return from the JNI read becomes IOException. While the device is closed, buf
		// is left untouched.
		if (usb.mjgRead(buf) != 0) {
			throw new IOException();
		}
	}

	// Does nothing unless the device is open
	private static void sendUSB(int[] buf) throws IOException {
		if (!isUsbOpen) {
			return;
		}
		// A non-zero return from the JNI write becomes IOException.
		if (usb.mjgWrite(buf) != 0) {
			throw new IOException();
		}
	}

	// Counter display panel
	public class CounterPanel extends JPanel implements ActionListener {
		int id;   // counter index
		int count;  // last count value
		int lastCount;    // previous count
		double rate;   // Rate Hz
		int lastRateCount;
		long lastRateTime;
		JTextField countTF;  // Display window
		JTextField rateTF;  // Display window

		boolean playSoundOnChange;
		// Constructor
		public CounterPanel(int id, String lbl, int fontSize, Color color, boolean playSound ) {
			super();  // Call base constructor
			this.id = id;
			count = 0;
			lastCount = 0;
			lastRateCount = 0;
			lastRateTime = System.currentTimeMillis();  // Rate measured from now
			this.playSoundOnChange = playSound;

			this.setLayout(new GridLayout(2, 1));
			TitledBorder panelTitle = BorderFactory.createTitledBorder(lbl);
			this.setBorder(panelTitle);

			// Initial counter display
			countTF = new JTextField();
			countTF.setColumns(10);
			countTF.setBackground(Color.darkGray);
			countTF.setFont(new java.awt.Font("Monospaced", 1, fontSize));
			countTF.setForeground(color);
			countTF.setHorizontalAlignment(SwingConstants.RIGHT);
			add(countTF);
			// Initial count rate display
			rateTF = new JTextField();
			rateTF.setColumns(10);
			rateTF.setBackground(Color.darkGray);
			rateTF.setFont(new java.awt.Font("Monospaced", 1, fontSize));
			rateTF.setForeground(color);
			rateTF.setHorizontalAlignment(SwingConstants.RIGHT);
			add(rateTF);
		}

		// Action events
		public void actionPerformed(ActionEvent ev) {
		}

		// Read count value and update display
		public void updateCount() {
			// Set count of event id
			int[] requestByte = new int[68];
			int[] replyBytes = new int[68];

			requestByte[0] = OpCtrVal;  // Read counter value
			requestByte[1] = id;
			requestByte[2] = 4;  // Read 4 bytes
			requestByte[3] = 0;    // 0
			requestByte[4] = 0x04; // byte offset = 4

			try {   // Wrap USB ops in try to catch exceptions...
				sendUSB(requestByte);
				getUSB(replyBytes);
			} catch (IOException e) {
				usb.mjgCloseUSB();
				isUsbOpen = false;
				deviceControlPanel.deviceSerialCombo.setBackground(Color.red);
			}
			// Pick up count value
			count = (replyBytes[4] << 24) | (replyBytes[5] << 16)
					| (replyBytes[6] << 8) | replyBytes[7];

			if (playSoundOnChange && !isMuted && (count != lastCount)) {
				// Update sound
				audioClip.play();

			}
			// Remember last count value for coincidence detection
			lastCount = count;
			// Zero-padded to ten digits, so 42 shows 0000000042.
			countTF.setText(String.format("%1$010d", count));
		}

		// Uses internal count, supplied current time
		public void updateRate(Date dateTime) {
			long timeNow = dateTime.getTime();  // Current time ms (long int)
			// Counts per second since the previous call, e.g. 200 counts over 20000 ms gives 10
			// Hz. Equal timestamps give 0 instead of dividing by zero.
			rate = (timeNow - lastRateTime) == 0 ? 0.0 : (1e3 * (count - lastRateCount)) / (timeNow - lastRateTime);
			// Update count rate
			rateTF.setText(String.format("%1$7.2g Hz", rate));
			// Remember for next time
			lastRateCount = count;
			lastRateTime = timeNow;
		}

		public int getCount() {
			return count;
		}

		public double getRate() {
			return rate;
		}

		public void clear() {
			count = 0;
			lastCount = 0;
			lastRateCount = 0;
		}

		public void writeData(FileWriter stream) {
			// Write count value
			try {
				stream.write(String.format("%1$d , ", count));
			} catch (IOException e) {
				System.out.println("Logging exception");
			}
		}

	}

	// Threshold panel
	// Slider to set value, displays Vth in mV
	// text input for stretch of pulse
	public class ThresholdPanel extends JPanel implements ChangeListener, ActionListener {
		JSlider bar;
		JTextField text;
		JTextField stretchTF;
		int index;
		int threshold;
		int stretch;

		public ThresholdPanel(int index) {
			super();  // Call base constructor
			this.index = index;

			this.setLayout(new GridBagLayout());
			TitledBorder panelTitle = BorderFactory.createTitledBorder(String.format("Stream %1$d", index));
			this.setBorder(panelTitle);

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.CENTER;
			c.insets = new Insets(1, 1, 1, 1);
			c.weightx = 1.0;   // All components same

			bar = new JSlider();
			// The range 0..255 matches the two nibbles that sendTHold packs.
			bar.setMaximum(255);  // 8 bits
			bar.setMajorTickSpacing(32);
			bar.createStandardLabels(32);  // Labels on values
			bar.setPaintLabels(true);  // Paint labels
			bar.setPaintTicks(true);
			bar.addChangeListener(this);
			bar.setBorder(BorderFactory.createTitledBorder("Threshold"));
			add(bar, c);

			text = new JTextField();
			text.setEditable(false);
			text.setFont(new java.awt.Font("Monospaced", 1, 28));
			text.setHorizontalAlignment(SwingConstants.CENTER);
			text.setBorder(BorderFactory.createTitledBorder("Vth [mV]"));
			add(text, c);

			// Pulse stretch factor
			stretchTF = new JTextField();
			stretchTF.setEditable(true);
			stretchTF.setFont(new java.awt.Font("Monospaced", 1, 28));
			stretchTF.setHorizontalAlignment(SwingConstants.CENTER);
			// Add listener to set stretch factor
			stretchTF.addActionListener(this);
			stretchTF.setActionCommand("stretch");   // Set action command
			stretchTF.setBorder(BorderFactory.createTitledBorder("Nstr [20ns]"));
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(stretchTF, c);
			c.gridwidth = 1;
		}

		public void setValue(int val) {
			threshold = val;
			prefs.putInt(String.format("threshold%1$d", index), threshold);
			bar.setValue(threshold);
			// Maps 0..255 to 0..249.0 mV; 50 shows " 48.8". 250 * threshold stays well inside int
			// range.
			double mV = 250 * threshold / 256.0;
			text.setText(String.format("%1$5.1f", mV));
		}

		public void setStretch(int val) {
			stretch = val;
			prefs.putInt(String.format("stretch%1$d", index), stretch);
			stretchTF.setText(String.format("%1$d", stretch));
		}

		// Update threshold setting
		public void sendTHold() {
			// The 16-bit word puts the threshold's low nibble in bits 12-15, (8 - index) in bits
			// 4-7 and the high nibble in bits 0-3. sendWriteOp sends the low byte first, so
			// threshold 50 (0x32) on stream 0 gives 0x2083, sent as 0x83 then 0x20. The threshold
			// must stay within 0..255 or its high part spills into bits 4-7.
			sendWriteOp(OpMDAC, 0, ((threshold & 0xf) << 12 |
					(8 - index) << 4 | (threshold >> 4)));
		}

		// Update pulse stretch setting
		public void sendStretch() {
			// Only the low 16 bits of stretch reach the device. The stream index travels in
			// request byte 1.
			sendWriteOp(OpStreamStretch, index, stretch);
		}
		// Action events - threshold
		public void stateChanged(ChangeEvent ev) {
			// Set new threshold
			threshold = bar.getValue();
			prefs.putInt(String.format("threshold%1$d", index), threshold);
			// write threshold
			double mV = 250 * threshold / 256.0;
			text.setText(String.format("%1$5.1f", mV));
			sendTHold();
		}
		// Action events - stretch
		public void actionPerformed(ActionEvent ev) {
			if (ev.getActionCommand().equals("stretch")) {
				// Non-numeric text throws NumberFormatException before the value is stored or
				// sent.
				stretch = Integer.parseInt(((JTextField) ev.getSource()).getText());
				prefs.putInt(String.format("stretch%1$d", index), stretch);
				sendStretch();
			}
		}
	}

	// Device control panel
	// Buttons to open/close USB and edit serial #
	public class DeviceControlPanel extends JPanel implements ActionListener {

		JButton connectButton;
		JComboBox deviceSerialCombo;   // Drop-down list
		int deviceSerial;

		public DeviceControlPanel() {
			super();  // Call base constructor
			// Serial # of last used device
			deviceSerial = (rootPrefs.getInt("Cosmixer.deviceSerial", 1));

			// Once the serial number is known prefs can be set up
			// This lets the program store parameters per serial #
			// USB device is connects by serial #
			prefs = Preferences.userNodeForPackage(Cosmixer.class).
					node("Cosmixer/" + Integer.toString(deviceSerial));   // Use serial #

			this.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;

			//Connect to device button
			connectButton = new JButton("Connect");
			connectButton.setActionCommand("connect");
			connectButton.addActionListener(this);
			c.fill = GridBagConstraints.VERTICAL;
			c.anchor = GridBagConstraints.CENTER;
			add(connectButton, c);

			// List box for serial#
			deviceSerialCombo = new JComboBox();
			deviceSerialCombo.setEditable(true);

			// Enumerate devices
			int[] serial = new int[6];
			int nDevices = usb.enumerateUSB("MJG Cosmic", serial);
			System.out.println("Found " + nDevices + " devices");
			deviceSerialCombo.setMaximumRowCount(6);
			// Create list of detected serial #
			boolean found = false;
			for (int i = 0; i < nDevices; i++) {
				deviceSerialCombo.addItem(Integer.toString(serial[i]));
				// Search for ID used last time
				if (serial[i] == deviceSerial) {
					deviceSerialCombo.setSelectedIndex(i);
					found = true;
				}
			}
			// When the last-used serial was not enumerated, it is appended at index nDevices and
			// selected, so the combo always shows it.
			if (!found) {
				// Add the last used serial # and select it
				deviceSerialCombo.addItem(Integer.toString(deviceSerial));
				deviceSerialCombo.setSelectedIndex(nDevices);
			}
			deviceSerialCombo.setBackground(Color.red);
			deviceSerialCombo.setActionCommand("serial");
			// The listener is added after the list is filled, so the initial selection does not
			// fire a "serial" action and rewrite the stored serial.
			deviceSerialCombo.addActionListener(this);
			deviceSerialCombo.setToolTipText("Device connect serial number");
			c.fill = GridBagConstraints.VERTICAL;
			c.anchor = GridBagConstraints.CENTER;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(deviceSerialCombo, c);
		}

		// Action events
		public void actionPerformed(ActionEvent ev) {
			String command = ev.getActionCommand();
			if (command.equals("connect")) {
				if (!isUsbOpen) {   // open port to device
					int rc = usb.mjgOpenUSB("MJG Cosmic", deviceSerial);
					System.out.println("mjgOpenUSB() rc = " + rc + " Serial # = " + deviceSerial);
					if (rc == 0) {  // Open OK
						isUsbOpen = true;
					}
				} else {   // close existing port and open new port
					// Cleared before closing, so a failed reopen leaves all USB I/O disabled. It
					// is set again only if mjgOpenUSB returns 0.
					isUsbOpen = false;
					// close current device
					int rc = usb.mjgCloseUSB();
					System.out.println("mjgCloseUsb() rc = " + rc);
					// open new device
					rc = usb.mjgOpenUSB("MJG Cosmic", deviceSerial);
					System.out.println("mjgOpenUSB() rc = " + rc + " Serial # = " + deviceSerial);
					isUsbOpen = (rc == 0);
				}
				if (isUsbOpen) {   
		
					/*
					 Parameter store is keyed on serial number
					 Serial has been updated, so reload parameters...
					 Note: prefs.node() reeds to location of node relative to current node... 
					 Cosmixer/ nodes are always relative to the root node
					 */
					prefs = Preferences.userNodeForPackage(Cosmixer.class).
							node("Cosmixer/" + Integer.toString(deviceSerial));   // Use serial #

					deviceSerialCombo.setBackground(Color.green);
					// Switch coincidence counters on
					sendWriteOp(OpCtrEnable, 0, 0x3f);
					// Clear all coincidence counters and their displays
					sendWriteOp(OpCtrClear, 0, 0x3f);
					for (int i = 0; i < nCoincidences; i++) {
						counterPanel[i].clear();
					}
					// Initialise coincidence setup
					for (int i = 0; i < nCoincidences; i++) {
						coPanels[i].initialiseFromPreferences();
					}

					// Last thresholds & pulse stretch used
					for (int i = 0; i < nStreams; ++i) {
						// Defaults when the serial has no stored values: threshold 50 and stretch
						// 2.
						int threshold = prefs.getInt(String.format("threshold%1$d", i), 50);
						thresholdPanel[i].setValue(threshold);
						// setValue only leads to a send through stateChanged when the slider value
						// actually changes. A new slider already sits at 50, the default
						// threshold, so this explicit send is what delivers an unchanged value.
						thresholdPanel[i].sendTHold();
						// Pulse stretch
						int pulseStretch = prefs.getInt(String.format("stretch%1$d", i), 2);
						thresholdPanel[i].setStretch(pulseStretch);
						thresholdPanel[i].sendStretch();
					}
					// Reload last ADC calibration
					adcCalibrationPanel.initialiseFromPreferences();

				} else {   // comms to USB failed
					deviceControlPanel.deviceSerialCombo.setBackground(Color.red);
				}
			} else if (command.equals("serial")) {   // Set device serial #
				String deviceSerialString = (String) deviceSerialCombo.getSelectedItem();
				// The combo is editable, so typed text that is not an integer throws
				// NumberFormatException here, and neither deviceSerial nor the stored serial
				// changes.
				deviceSerial = Integer.valueOf(deviceSerialString);
				rootPrefs.putInt("Cosmixer.deviceSerial", deviceSerial);
				System.out.println("deviceSerial = " + deviceSerial);
			}
		}
	}

	// ADC panel
	// Displays ADC[0..3] through the calibration, buttons show the calibration and HV windows
	public class AdcPanel extends JPanel implements ActionListener {
		JTextField[] adcTF;

		public AdcPanel() {
			super();  // Call base constructor
			adcTF = new JTextField[4];
			this.setLayout(new GridLayout(1, 6));
			TitledBorder panelTitle = BorderFactory.createTitledBorder("ADC[0..3]");
			this.setBorder(panelTitle);

			for (int i = 0; i < 4; ++i) {
				adcTF[i] = new JTextField("0.0");
				adcTF[i].setEditable(false);
				adcTF[i].setColumns(8);
				adcTF[i].setBackground(Color.darkGray);
				adcTF[i].setForeground(Color.orange);
				adcTF[i].setFont(new java.awt.Font("Monospaced", 1, 16));
				adcTF[i].setHorizontalAlignment(SwingConstants.RIGHT);
				add(adcTF[i]);
			}
			JButton calibrationButton = new JButton("Calibration...");
			calibrationButton.setActionCommand("calibration");
			calibrationButton.addActionListener(this);
			add(calibrationButton);
			JButton hvButton = new JButton("HV monitor...");
			hvButton.setActionCommand("hv");
			hvButton.addActionListener(this);
			add(hvButton);
		}

		// Action events - show calibration or HV monitor window
		public void actionPerformed(ActionEvent ev) {
			if (ev.getActionCommand().equals("calibration")) {
				adcCalibrationFrame.setVisible(true);
			} else if (ev.getActionCommand().equals("hv")) {
				hvFrame.setVisible(true);
			}
		}

		public void setValue(int index, short value) {
			adcTF[index].setText(String.format("%1$g",
					adcCalibrationPanel.calibrate(index, value)));
		}
	}

	// ADC calibration panel
	// Text fields
	public class AdcCalibrationPanel extends JPanel implements ActionListener {
		JTextField[] scaleTF;
		JTextField[] offsetTF;

		public AdcCalibrationPanel() {
			super();  // Call base constructor
			// Initial component array
			scaleTF = new JTextField[4];
			offsetTF = new JTextField[4];

			this.setLayout(new GridLayout(2, 5));
			TitledBorder panelTitle = BorderFactory.createTitledBorder("ADC[0..3]");
			this.setBorder(panelTitle);

			// Place label
			add(new JLabel("Scale factor"));
			// Scale textfields
			for (int i = 0; i < 4; ++i) {
				scaleTF[i] = new JTextField("1.0");      // Initial value of scale factor
				scaleTF[i].setEditable(true);
				scaleTF[i].setColumns(6);
				scaleTF[i].setFont(new java.awt.Font("Monospaced", 1, 16));
				scaleTF[i].setHorizontalAlignment(SwingConstants.RIGHT);
				// Add listener to set scale factor
				scaleTF[i].addActionListener(this);
				scaleTF[i].setActionCommand("scale");   // Set action command
				add(scaleTF[i]);
			}

			// Legend
			add(new JLabel("Offset"));
			// Offset textfields
			for (int i = 0; i < 4; ++i) {
				offsetTF[i] = new JTextField("0.0");     // Initial value of offset
				offsetTF[i].setEditable(true);
				offsetTF[i].setColumns(6);
				offsetTF[i].setFont(new java.awt.Font("Monospaced", 1, 16));
				offsetTF[i].setHorizontalAlignment(SwingConstants.RIGHT);
				// Add listener to set offset factor
				offsetTF[i].addActionListener(this);
				offsetTF[i].setActionCommand("offset");   // Set action command
				add(offsetTF[i]);
			}
		}

		// Action events - scale and offset correction factors
		public void actionPerformed(ActionEvent ev) {
			String command = ev.getActionCommand();
			if (command != null) {
				if (command.equals("scale")) {
					String scaleString = ((JTextField) ev.getSource()).getText();
					// Store value in preferences
					if (ev.getSource().equals(scaleTF[0])) {
						// These keys must match the "adc_scale%d" and "adc_offset%d" names read in
						// initialiseFromPreferences.
						prefs.put("adc_scale0", scaleString);
					} else if (ev.getSource().equals(scaleTF[1])) {
						prefs.put("adc_scale1", scaleString);
					} else if (ev.getSource().equals(scaleTF[2])) {
						prefs.put("adc_scale2", scaleString);
					} else if (ev.getSource().equals(scaleTF[3])) {
						prefs.put("adc_scale3", scaleString);
					}
				} else if (command.equals("offset")) {
					String offsetString = ((JTextField) ev.getSource()).getText();
					// Store value in preferences
					if (ev.getSource().equals(offsetTF[0])) {
						prefs.put("adc_offset0", offsetString);
					} else if (ev.getSource().equals(offsetTF[1])) {
						prefs.put("adc_offset1", offsetString);
					} else if (ev.getSource().equals(offsetTF[2])) {
						prefs.put("adc_offset2", offsetString);
					} else if (ev.getSource().equals(offsetTF[3])) {
						prefs.put("adc_offset3", offsetString);
					}
				}
			}
		}

		public void initialiseFromPreferences() {
			// scale and offset in preferences
			for (int i = 0; i < 4; ++i) {
				String scale = prefs.get(String.format("adc_scale%1$d", i), "1.0");
				scaleTF[i].setText(scale);
				String offset = prefs.get(String.format("adc_offset%1$d", i), "0.0");
				offsetTF[i].setText(offset);
			}
		}

		public double calibrate(int index, short val) {
			// Reads the fields' current text, so an edit takes effect on the next tick even before
			// Enter stores it. Non-numeric text throws NumberFormatException inside the timer
			// tick, which then skips the logging and chart steps. For example, scale 0.5, offset
			// 10 and raw 90 give 50.0.
			double scale = Double.parseDouble(scaleTF[index].getText());
			// Correct offset and scale original value
			return scale * (val + Double.parseDouble(offsetTF[index].getText()));
		}
	}

	// Coincidence setup panel
	// Check-box to set combinations
	public class CoincidenceSetupPanel extends JPanel implements ActionListener {
		int index;
		int mask; // logic mask
		JCheckBox[] streamCB;
		
		public CoincidenceSetupPanel(int index) {
			super();
			this.index = index;
			// Initial component array
			
			streamCB = new JCheckBox[nStreams];
			this.setLayout(new GridLayout(1, nStreams));
			TitledBorder panelTitle = BorderFactory.createTitledBorder(String.format("Coincidence %d", this.index));
			this.setBorder(panelTitle);
			
			for (int i = 0; i < nStreams; ++i) {
				streamCB[i] = new JCheckBox(String.format("%d", i), false);
				streamCB[i].addActionListener(this);
				streamCB[i].setToolTipText("Select to include stream in coincidence");
				add(streamCB[i]);
			}
		}

		// Send current coincidence setup to instrument
		public void sendCoincidenceMask() {
			sendWriteOp(OpMaskReq, index, mask);
		}

		// Action events
		public void actionPerformed(ActionEvent ev) {
			// Construct logic mask
			for (int i = 0; i < nStreams; ++i) {
				// Rebuilds bits 0..3 from the four boxes, with bit i for stream i. Ticking streams
				// 0 and 2 gives 0b0101 = 5.
				mask = streamCB[i].isSelected() ? (mask | (1<<i) ) : (mask &~ (1<<i) );
			}
			prefs.putInt(String.format("coincidence_mask%1$d", index), mask);
			// send to device
			sendCoincidenceMask();
		}

		public void initialiseFromPreferences() {
			// Previous value in preferences
			mask = prefs.getInt(String.format("coincidence_mask%1$d", index), 0x3);
			for (int i = 0; i < nStreams; ++i) {
				streamCB[i].setSelected( (mask & (1<<i)) != 0 );
			}
			sendCoincidenceMask();
		}
	}

	// HV monitoring panel
	public class HvPanel extends JPanel implements ActionListener {
		JTextField vmonTF;
		JTextField imonTF;

		public HvPanel() {
			super();
			this.setLayout(new GridLayout(2, 2));
			TitledBorder panelTitle = BorderFactory.createTitledBorder("HV monitor");
			this.setBorder(panelTitle);

			add(new JLabel("Voltage"));
			vmonTF = new JTextField("0.0");
			vmonTF.setEditable(false);
			vmonTF.setColumns(8);
			vmonTF.setBackground(Color.darkGray);
			vmonTF.setForeground(Color.orange);
			vmonTF.setFont(new java.awt.Font("Monospaced", 1, 32));
			vmonTF.setHorizontalAlignment(SwingConstants.RIGHT);
			vmonTF.addActionListener(this);
			add(vmonTF);

			add(new JLabel("Current"));
			imonTF = new JTextField("0.0");
			imonTF.setEditable(false);
			imonTF.setColumns(8);
			imonTF.setBackground(Color.darkGray);
			imonTF.setForeground(Color.orange);
			imonTF.setFont(new java.awt.Font("Monospaced", 1, 32));
			imonTF.setHorizontalAlignment(SwingConstants.RIGHT);
			imonTF.addActionListener(this);
			add(imonTF);
		}

		// Action events
		public void actionPerformed(ActionEvent ev) {
			String action = ev.getActionCommand();
			if (action == null) {
			}
		}

		public void setValue(short voltage, short currentVal) {
			vmonTF.setText(String.format("%1$g",
					adcCalibrationPanel.calibrate(0, voltage)));

			imonTF.setText(String.format("%1$g",
					adcCalibrationPanel.calibrate(1, currentVal)));
		}
	}

	// Launch GUI
	private static void launch() {
		// This must be set before the frame is built, since the DeviceControlPanel constructor
		// calls usb.enumerateUSB.
		usb = new JniCosmix();   // JNI interface
		Cosmixer cMain = new Cosmixer();
		// Calculates the appropriate size.
		cMain.pack();
		cMain.setVisible(true);
	}

	/* Start the GUI on the event dispatch thread */
	public static void main(String[] args) {
		// Builds the GUI on the event dispatch thread, where the timer and all handlers also run.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				launch();
			}
		});
	}
}

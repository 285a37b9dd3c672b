/*
 * Shows a window, centered on screen, with a bold title, a status line and a progress bar running
 * 0 to 100. The labels and the bar are static, so the static setStatus and setProgress update the
 * window without a reference to it. The launcher builds one window and calls these methods from
 * its main thread.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.border.EtchedBorder;

/** A JWindow used as a splash screen, with a status line and a progress bar. */
public final class SplashWindow extends JWindow {
	/**
	 * Shared across instances; the constructor sets its maximum.
	 */
	static private JProgressBar progressBar = new JProgressBar();
	static final private int maxProgress = 100;
	static final private JLabel statusLabel = new JLabel("RealTraffic");
	static final private JLabel titleLabel = new JLabel("RealTraffic is launching...");

	public SplashWindow() {
		final Container container = getContentPane();
		// Specify the components in this panel
		final JPanel main = new JPanel();
		main.setBorder(new EtchedBorder());
		container.add(main, BorderLayout.CENTER);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		main.setLayout(new GridBagLayout());
		// Both labels sit in column 0 and stretch horizontally; only gridy changes, putting the
		// title in row 0 and the status in row 1.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0.5;
		titleLabel.setFont(new Font("Verdana", Font.BOLD, 14));
		main.add(titleLabel, gridBagConstraints);
		statusLabel.setFont(new Font("Verdana", Font.PLAIN, 10));
		gridBagConstraints.gridy = 1;
		main.add(statusLabel, gridBagConstraints);
		progressBar.setMaximum(maxProgress);
		container.add(progressBar, BorderLayout.SOUTH);
		// Center the window on the screen
		pack();
		final int width = 500;
		final int height = 500;
		container.setSize(width, height);
		setLocationRelativeTo(null);
		// Constructing the window is enough to show the splash.
		setVisible(true);
	}
	
	static public void setProgress(int progr)
	{
		// JProgressBar clamps the value to its range, so anything above 100 shows as full.
		progressBar.setValue(progr);
	}
	
	static public void setStatus(String status)
	{
		// Replaces the previous status text.
		statusLabel.setText(status);
	}
}

/*
 * Drives AdvancedDialog through its Swing controls. Buttons are found by their text, private
 * fields are read by reflection, and Run is clicked and then polled until its label reads "Run"
 * again. The tests cover convolution of the current image, batch mode over a folder of TIFFs,
 * saving, resetting and loading parameters, and the PSF list following images opened while the
 * dialog is shown. The @After hook cleans up and disposes the dialog, then closes the images.
 */
package elmeto.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import elmeto.algo.Images;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvancedDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AdvancedDialog dialog;

	@After
	public void close() {
		if (dialog != null) {
			dialog.cleanup();
			dialog.dispose();
		}
		Images.closeAll();
	}

	/** The first button or check box of the container with that text. */
	static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			// The search is depth first and returns the first match in component order, or null. A
			// non-matching button is searched as a container too, since AbstractButton is a
			// Container.
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
				return (AbstractButton) component;
			if (component instanceof Container) {
				AbstractButton button = button((Container) component, text);
				if (button != null)
					return button;
			}
		}
		return null;
	}

	private Object control(String name) throws Exception {
		// getDeclaredField sees only fields declared on AdvancedDialog itself and throws
		// NoSuchFieldException if the name is absent.
		java.lang.reflect.Field field = AdvancedDialog.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(dialog);
	}

	private void runAndWait() throws Exception {
		AbstractButton run = button(dialog.getContentPane(), "Run");
		run.doClick();
		// Up to 300 polls of 100 ms, about 30 seconds, while the button shows another label; the
		// assertion fails if it never reads "Run" again.
		for (int i = 0; i < 300 && !run.getText().equals("Run"); i++)
			Thread.sleep(100);
		assertEquals("Run", run.getText());
	}

	/** A dialog with the PSF chosen and recentred, and the folders in the temporary folder. */
	private void openDialog() throws Exception {
		// The PSF image must be open before the dialog exists, so that "psf" can be picked in the
		// PSF combo box.
		Images.gaussian("psf", 32, 1, 1.5);
		dialog = new AdvancedDialog();
		((JComboBox) control("jComboBoxPSF")).setSelectedItem("psf");
		// doClick toggles the check box, and the load test expects it selected again after the
		// reset.
		button(dialog.getContentPane(), "Recenter PSF").doClick();
	}

	@Test
	public void runConvolutionOpensTheResultAndRestoresTheRunText() throws Exception {
		openDialog();
		ImagePlus image = Images.sharp("image", 32);
		// setTempCurrentImage makes this image the one that Run convolves.
		WindowManager.setTempCurrentImage(image);
		runAndWait();
		assertNotNull(WindowManager.getImage("Convolution of image"));
	}

	@SuppressWarnings("unchecked")
	private JTextField field(String parameter) throws Exception {
		// The "controls" map links parameter names to their text fields.
		return (JTextField) ((java.util.Map<String, Object>) control("controls")).get(parameter);
	}

	@Test
	public void batchModeProcessesEveryImageOfTheInputFolder() throws Exception {
		File in = folder.newFolder("in"), out = folder.newFolder("out");
		IJ.saveAsTiff(Images.sharp("a", 32), new File(in, "a.tif").getPath());
		IJ.saveAsTiff(Images.sharp("b", 32), new File(in, "b.tif").getPath());
		openDialog();
		button(dialog.getContentPane(), "Batch mode").doClick();
		// The folder paths are given with a trailing separator.
		field("nameBatchInputFolder").setText(in.getPath() + File.separator);
		field("nameBatchOutputFolder").setText(out.getPath() + File.separator);
		runAndWait();
		// Two input files must give two output files, and a.tif keeps the width of 32.
		assertEquals(2, out.list().length);
		assertEquals(32, IJ.openImage(new File(out, "a.tif").getPath()).getWidth());
	}

	@Test
	public void saveResetLoadRestoresGeneralAndAlgorithmValues() throws Exception {
		openDialog();
		((JComboBox) control("jComboBoxAlgorithm")).setSelectedItem("Richardson-Lucy");
		// The second component of the algorithm panel holds the iteration count.
		JTextField iterations = (JTextField) dialog.getAlgorithm().getJPanel().getComponent(1);
		iterations.setText("37");
		field("percentBorder").setText("0.3");
		File file = folder.newFile("parameters.xml");
		dialog.save(file);
		button(dialog.getContentPane(), "Reset").doClick();
		// Reset sets 10 iterations and a border of 0.1 and clears Recenter PSF, so the values
		// restored by load can be told apart.
		assertEquals("10", iterations.getText());
		assertEquals("0.1", field("percentBorder").getText());
		assertFalse(button(dialog.getContentPane(), "Recenter PSF").isSelected());
		dialog.load(file);
		assertEquals("37", iterations.getText());
		assertEquals("0.3", field("percentBorder").getText());
		assertTrue(button(dialog.getContentPane(), "Recenter PSF").isSelected());
	}

	@Test
	public void theImageChoicesFollowOpenImagesUntilTheWindowIsClosed() throws Exception {
		((ij.plugin.PlugIn) Class.forName("DeconvolutionLab_").newInstance()).run("");
		for (Window window : Window.getWindows())
			if (window instanceof AdvancedDialog && window.isDisplayable())
				dialog = (AdvancedDialog) window;
		JComboBox psf = (JComboBox) control("jComboBoxPSF");
		// a real window, which tells the image listeners
		ij.macro.Interpreter.batchMode = false;
		ImagePlus image = new ImagePlus("opened", new ij.process.FloatProcessor(16, 16));
		image.show();
		// Up to 50 polls of 100 ms while the listeners add the new title at the end of the PSF
		// list.
		for (int i = 0; i < 50 && !"opened".equals(psf.getItemAt(psf.getItemCount() - 1)); i++)
			Thread.sleep(100);
		assertEquals("opened", psf.getItemAt(psf.getItemCount() - 1));
		// The closing event must dispose of the dialog.
		dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		assertFalse(dialog.isDisplayable());
		image.close();
		Thread.sleep(500);
		// Once the dialog is closed, closing the image no longer changes the list, so "opened"
		// stays last.
		assertEquals("opened", psf.getItemAt(psf.getItemCount() - 1));
		// Cleared because the dialog is already disposed, so @After skips it.
		dialog = null;
	}
}

package toolbox.gui;

import ij.IJ;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * <p>
 * A verifier for fields in the control panel. Subclasses implement
 * {@link #checkField(JComponent, boolean)}, and this class provides helpers
 * to check integer and float text fields against a range.
 * </p>
 * <p>
 * When focus would leave an invalid field, the field is corrected and a beep
 * is sounded.
 * </p>
 */
public abstract class AbstractVerifier extends InputVerifier {

	/**
	 * Validity is taken before makeItPretty runs, because correcting the field would make it pass.
	 * An invalid entry is corrected but still keeps focus, so the user sees the replaced value
	 * selected.
	 */
	@Override
	public boolean shouldYieldFocus(JComponent input) {
		boolean inputOK = verify(input);
		// This also runs for valid input, so the text is rewritten in canonical form, for example
		// "5" becomes "5.0" in a float field.
		makeItPretty(input);
		if (inputOK)
			return true;
		IJ.beep();
		return false;
	}

	@Override
	public boolean verify(JComponent input) {
		// This must not alter the field. It only reports whether the current text passes.
		return checkField(input, false);
	}

	protected void makeItPretty(JComponent input) {
		checkField(input, true);
	}

	/**
	 * With change false, implementations must only test the field and return whether it is valid.
	 * With change true, they may rewrite it and show errors.
	 */
	protected abstract boolean checkField(JComponent input, boolean change);

	// -----------------------------------------------------------------
	//
	// Helpers
	//

	/**
	 * Handy method to check for correct format in a text field for a float
	 * argument.
	 * 
	 * @param algorithmName
	 *            the name of the algorithm containing the JTextField. Used in
	 *            error messages.
	 * @param parameterName
	 *            the name of the parameter described by the JTextField. Used in
	 *            error messages.
	 * @param jTextField
	 *            the JTextField whose content is tested/modified.
	 * @param min
	 *            the minimum acceptable float value.
	 * @param max
	 *            the maximum acceptable float value
	 * @param defaultValue
	 *            the default float value to use if the field does not contain a
	 *            float.
	 * @param change
	 *            if <code>false</code> the <code>JTextField</code> value will
	 *            not be altered. Otherwise, the field will be restored based on
	 *            the validity of the entry.
	 * @return <code>true</code> if the entered value is correctly formatted and
	 *         within the prescribed range.
	 */
	protected boolean checkFloatField(String algorithmName,
			String parameterName, JTextField jTextField, float min, float max,
			float defaultValue, boolean change) {
		boolean wasValid = true;
		// Starting from the default means an unparseable entry falls through to the range check
		// with the default. A default outside [min, max] is then clamped as well.
		float value = defaultValue;
		try {
			// An empty field throws NumberFormatException and so takes the default. Surrounding
			// whitespace and forms like "1e3" parse. "Infinity" parses and is then clamped to max.
			// "NaN" parses too but is no number, so it takes the default as well.
			value = Float.parseFloat(jTextField.getText().toString());
			wasValid = !Float.isNaN(value);
		} catch (NumberFormatException e) {
			wasValid = false;
		}
		if (!wasValid && change) {
			value = defaultValue;
			// The messages run before setText, so they quote the user's original text.
			IJ.error("Parameter \"" + parameterName + "\" in \""
					+ algorithmName + "\" was not a float.\nValue \""
					+ jTextField.getText().toString()
					+ "\" has been changed to \"" + value + "\".");
		}
		if (value < min || value > max) {
			wasValid = false;
			if (change) {
				if (value < min) {
					value = min;
					IJ.error("Parameter \"" + parameterName + "\" in \""
							+ algorithmName
							+ "\" was too small.\nValue \""
							+ jTextField.getText().toString()
							+ "\" has been changed to \"" + value + "\".");
				} else {
					value = max;
					IJ.error("Parameter \"" + parameterName + "\" in \""
							+ algorithmName
							+ "\" was too big.\nValue \""
							+ jTextField.getText().toString()
							+ "\" has been changed to \"" + value + "\".");
				}
			}
		}
		if (change) {
			// Float.toString formatting applies here, so 0.0001f is written back as "1.0E-4".
			jTextField.setText("" + value);
			// Selecting all lets the user type over the corrected value straight away.
			jTextField.selectAll();
		}
		return wasValid;
	}

	/**
	 * Handy method to check for correct format in a text field for an integer
	 * argument.
	 * 
	 * @param algorithmName
	 *            the name of the algorithm containing the JTextField. Used in
	 *            error messages.
	 * @param parameterName
	 *            the name of the parameter described by the JTextField. Used in
	 *            error messages.
	 * @param jTextField
	 *            the JTextField whose content is tested/modified.
	 * @param min
	 *            the minimum acceptable integer value.
	 * @param max
	 *            the maximum acceptable integer value
	 * @param defaultValue
	 *            the default integer value to use if the field does not contain
	 *            an integer.
	 * @param change
	 *            if <code>false</code> the <code>JTextField</code> value will
	 *            not be altered. Otherwise, the field will be restored based on
	 *            the validity of the entry.
	 * @return <code>true</code> if the entered value is correctly formatted and
	 *         within the prescribed range.
	 */
	protected boolean checkIntField(String algorithmName,
			String parameterName, JTextField jTextField, int min, int max,
			int defaultValue, boolean change) {
		boolean wasValid = true;
		int value = defaultValue;
		try {
			// Unlike parseFloat, this rejects surrounding whitespace and "5.0". Values beyond the
			// int range also throw and take the default.
			value = Integer.parseInt(jTextField.getText().toString());
		} catch (NumberFormatException e) {
			wasValid = false;
		}
		if (!wasValid && change) {
			value = defaultValue;
			IJ.error("Parameter \"" + parameterName + "\" for algorithm \""
					+ algorithmName + "\" was not an int.\nValue \""
					+ jTextField.getText().toString()
					+ "\" has been changed to \"" + value + "\".");
		}
		if (value < min || value > max) {
			wasValid = false;
			if (change) {
				if (value < min) {
					value = min;
					IJ.error("Parameter \"" + parameterName
							+ "\" for algorithm \"" + algorithmName
							+ "\" was too small.\nValue \""
							+ jTextField.getText().toString()
							+ "\" has been changed to \"" + value + "\".");
				} else {
					value = max;
					IJ.error("Parameter \"" + parameterName
							+ "\" for algorithm \"" + algorithmName
							+ "\" was too big.\nValue \""
							+ jTextField.getText().toString()
							+ "\" has been changed to \"" + value + "\".");
				}
			}
		}
		if (change) {
			jTextField.setText("" + value);
			jTextField.selectAll();
		}
		return wasValid;
	}

}

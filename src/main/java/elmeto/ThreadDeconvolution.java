package elmeto;

import elmeto.algo.AbstractAlgorithm;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.io.Opener;

import java.io.File;
import java.util.Vector;

import javax.swing.JButton;

import toolbox.gui.LogSingleton;

/**
 * This is the main thread that executes the analysis algorithm.
 */
public class ThreadDeconvolution extends Thread {

	// all parameters of the algorithm
	protected Parameters parameters;

	protected AbstractAlgorithm algorithm;

	protected JButton jRunButton;
	protected String runText;

	/**
	 * Constructor with parameters.
	 */
	public ThreadDeconvolution(AbstractAlgorithm algorithm, 
			Parameters parameters, JButton jRunButton, String runText) {
		this.parameters = parameters;
		this.algorithm = algorithm;
		
		this.runText = runText;
		this.jRunButton = jRunButton;
	}

	/**
	 * Main entry point of the analysis algorithm.
	 */
	public void run() {

		// Without batch mode the current ImageJ image is processed. With it, every image file in
		// the input folder is processed.
		if (parameters.useBatch == false)
			algorithm.execute(parameters);
		else
			batchProcess(parameters);

		// collect garbage
		System.gc();

		// Restores the run button label after either branch has finished.
		jRunButton.setText(runText);

	} // <-- entry point ends.



	/**
	 * Implements batch processing.
	 * Takes all images in directory parameters.nameBatchInputFolder, 
	 * processes them with the selected algorithm, and saves the result 
	 * to parameters.nameBatchOutputFolder. 
	 */
	private void batchProcess(Parameters parameters) {

		// a list of input images
		File inputFolder = new File(parameters.nameBatchInputFolder);
		String[] fileNames = inputFolder.list();
		// missing or unreadable folder: no input files
		if (fileNames == null)
			fileNames = new String[0];
		Vector<String> imageFileNames = new Vector<String>();
		Opener opener = new Opener();
		FileSaver saver = null;

		LogSingleton log = LogSingleton.getInstance();

		// only images of known type
		for (int i = 0; i < fileNames.length; i++) {
			// The path is built by concatenation, so the input folder name must end with a
			// separator, as the defaults do.
			int fileType = opener.getFileType(parameters.nameBatchInputFolder + fileNames[i]);
			if (fileType != Opener.UNKNOWN 
					&& fileType != Opener.TEXT)
				imageFileNames.add(fileNames[i]);
		}

		// print message: "input files --> output files"
		String msg = "";
		for (int i = 0; i < imageFileNames.size(); i++) {
			msg += imageFileNames.get(i) + " -----> ";
			msg += "out_" + imageFileNames.get(i) + "\n";
		}

		if (imageFileNames.size() == 0)
			msg += "No input files of known type!";

		// The file list, or the no-files notice, is shown before any file is opened.
		IJ.error("Input and Output files", msg);

		// loop over all input images
		for (int i = 0; i < imageFileNames.size(); i++) {
			ImagePlus img = opener.openImage(parameters.nameBatchInputFolder, 
					imageFileNames.get(i));
			// An unreadable file is logged, nothing is saved for it, and the loop goes on.
			if (img == null)
				log.append(parameters.nameBatchInputFolder + imageFileNames.get(i)
						+ " could not be opened.", 2);
			else {
				log.append("Processing " + parameters.nameBatchInputFolder + imageFileNames.get(i), 2);

				// process image here
				img = algorithm.execute(parameters, img);
			}

			// save output
			if (img != null) {
				saver = new FileSaver(img);
				// A stack needs saveAsTiffStack. The output keeps the input file name in the
				// output folder and is always written as TIFF.
				if (img.getStackSize() > 1)
					saver.saveAsTiffStack(parameters.nameBatchOutputFolder + imageFileNames.get(i));
				else
					saver.saveAsTiff(parameters.nameBatchOutputFolder + imageFileNames.get(i));
			} // output saved.

			// free memory!
			img = null;
			// References are dropped before collecting, so each image can be reclaimed before the
			// next one is opened.
			saver = null;
			System.gc();
		} // loop over all input images

	} // batchProcess()

} // class

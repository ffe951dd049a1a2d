package elmeto;

import ij.IJ;

import java.io.File;

/**
 * This is the storage for all the interactively input user parameters.
**/
public class Parameters {


public String nameActiveAlgo;

// PSF
public String namePSF;

// SER
public String nameSER;

// folders and files
public String nameSERFolder;
public String nameVideoFolder;
public String wisdomFileName;
public String nameBatchInputFolder;
public String nameBatchOutputFolder;

// interface modules
public boolean useSER;
public boolean useVideo;
// process only the active selection
public boolean useTest;
public boolean useFFTW;

// Border of center window for Boundary Condition
public boolean useWindowing;

// output
public boolean useBatch;

// PSF preprocessing
public boolean normalizePSF;
public boolean recenterPSF;


// Background

public boolean subtractBackground;
public boolean estimateBackground;
// used only when estimateBackground is false
public float background;


/**
 * Fraction of the window that is tapered. It is halved per side, so 0.10 tapers 5% at each edge.
 */
public float percentWindowing;
public boolean useAddBorders;
/**
 * Fraction added to the width and height. It is halved per side, so 0.10 on a 200 px width adds 10
 * px at each edge.
 */
public float percentBorder;

public int logPriorityLevel;


// User selectable functions



// Border of center window for weights
public int weightBorderFunction;


public Parameters () {
	reset();
}


public void reset() {
	nameActiveAlgo = "Convolution";
	namePSF = "-";
	nameSER = "-";
	
	// default folders and files
	wisdomFileName = getDirectory() + "Wisdom";
	nameSERFolder = getDirectory() + "SER" + File.separator;
	nameVideoFolder = getDirectory() + "Video" + File.separator;
	nameBatchInputFolder = getDirectory() + "BatchInput" + File.separator;
	nameBatchOutputFolder = getDirectory() + "BatchOutput" + File.separator;
	
	useSER = false;
	useVideo = false;
	useTest = false;
	useFFTW = false;
	useWindowing = false;
	useBatch = false;
		
	normalizePSF = true;
	recenterPSF = false;
	
	// Background subtraction
	subtractBackground = false;
	estimateBackground = true;
	// Used only when subtractBackground is true and estimateBackground is false.
	background = 0;
	
	// Windowing / Tukey filtering.
	percentWindowing = 0.10f;
	useAddBorders = false;
	percentBorder = 0.10f;

	logPriorityLevel = 0;
	
	weightBorderFunction = 0;
}

/**
 * The trailing separator lets the default folder and file names be appended directly.
 */
public String getDirectory() {
	return IJ.getDirectory("plugins") + "DeconvolutionLab" + File.separator;
}


} // class

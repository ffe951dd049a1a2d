package toolbox;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Values are stored row-major with the last index fastest. Rows are extN wide, not N wide, and the
 * padding entries stay zero.
 */
public class Signal implements Cloneable {

  /** Empty constructor. */
  public Signal() {};

  /** Create a new Signal, which represents the real input array.
      @param N = array containing the dimensions of the input array.*/
  public Signal(int[] N) {
    this.isReal = true;
    this.D = N.length;
    this.N = N.clone();
    this.extN = N.clone();
    // The last dimension is padded to 2*(n/2+1) floats, room for n/2+1 interleaved complex values:
    // n=5 gives 6 and n=6 gives 8.
    this.extN[this.D-1] = 2*(N[this.D-1]/2+1);
    this.length = 1;
    this.extLength = 1;
    for (int i=0; i<this.D; i++) {
      this.length *= N[i];
      // length counts only the real samples. extLength includes the padding and sets the size of
      // array.
      this.extLength *= this.extN[i];
    }
    this.array = new float[this.extLength];
  }

  /** Create a new signal, which is filled with the content
      of the input image.
      @param im = ImagePlus of the input image.
  */
  public Signal(ImagePlus im) {
    this.isReal = true;
    if (im.getStackSize()==1) {
      // the d-dimensional input image is a 2D-array
      this.D = 2;
      this.N = new int[2]; this.extN = new int[2];
      // Index 0 holds the rows (height) and index 1 the columns (width), the reverse of x/y order.
      this.N[0] = im.getHeight();
      this.extN[0] = this.N[0];
      this.N[1] = im.getWidth();
      this.extN[1] = 2*(this.N[1]/2+1);
      this.length = this.N[0]*this.N[1];
      this.extLength = this.extN[0]*this.extN[1];
      this.array = new float[this.extLength];

      // constructing the array of the signal
      ImageProcessor im_processor = im.getProcessor();
      int contribY;
      for (int y=0; y<this.N[0]; y++) {
        // The row stride is the padded width extN[1].
        contribY = y*this.extN[1];
        for (int x=0; x<this.N[1]; x++) {
          this.array[x+contribY] = im_processor.getPixelValue(x,y);
        }
      }

    } else {
      // the d-dimensional input image is a 3D-array
      this.D = 3;
      this.N = new int[3]; this.extN = new int[3];
      // For stacks, index 0 holds the slices, then the rows, then the columns.
      this.N[0] = im.getStackSize();
      this.extN[0] = this.N[0];
      this.N[1] = im.getHeight();
      this.extN[1] = this.N[1];
      this.N[2] = im.getWidth();
      this.extN[2] = 2*(this.N[2]/2+1);
      this.length = this.N[0]*this.N[1]*this.N[2];
      this.extLength = this.extN[0]*this.extN[1]*this.extN[2];
      this.array = new float[this.extLength];

      // constructing the array of the signal
      int sliceArea = this.extN[2]*this.extN[1];
      int contribZ, contribYZ;
      for (int z=0; z<this.N[0]; z++) {
        // Stack processors are numbered from 1.
        ImageProcessor im_processor = im.getStack().getProcessor(z+1);
        contribZ = z*sliceArea;
        for (int y=0; y<this.N[1]; y++) {
          contribYZ = contribZ + y*this.extN[2];
          for (int x=0; x<this.N[2]; x++) {
            this.array[x+contribYZ] = im_processor.getPixelValue(x,y);
          }
        }
      }

    }
  }

  /** Create a new signal, which is filled with the content of the
      rectangular ROI of the input image.
      @param im = ImagePlus of the input image.
      @param rect = Rectangle object defining the ROI.
  */
  public Signal(ImagePlus im, Rectangle rect) {
    this.isReal = true;
    // Only single-slice images fill the signal. For a stack, D stays 0 and array stays null.
    if (im.getStackSize()==1) {
      // the d-dimensional input image is a 2D-array
      this.D = 2;
      this.N = new int[2]; this.extN = new int[2];
      this.N[0] = rect.height;
      this.extN[0] = this.N[0];
      this.N[1] = rect.width;
      this.extN[1] = 2*(this.N[1]/2+1);
      this.length = this.N[0]*this.N[1];
      this.extLength = this.extN[0]*this.extN[1];
      this.array = new float[this.extLength];

      // constructing the array of the signal with mirror boundary conditions.
      ImageProcessor im_processor = im.getProcessor();
      int heightImage = im_processor.getHeight();
      int widthImage = im_processor.getWidth();
      int contribY, coordX, coordY;
      for (int y=0; y<this.N[0]; y++) {
        contribY = y*this.extN[1];
        coordY = rect.y+y;
        // The ROI may reach past the image edges; such coordinates are mirrored back inside.
        coordY = this.mirror(coordY,heightImage);
        for (int x=0; x<this.N[1]; x++) {
          coordX = rect.x+x;
          coordX = this.mirror(coordX,widthImage);
          this.array[x+contribY] = im_processor.getPixelValue(coordX,coordY);
        }
      }    
    }
  }

  /** Create a new signal, which is filled with the content of the
      rectangular ROI of the input image.
      @param im    = ImagePlus of the input image.
      @param rect  = Rectangle object defining the ROI in the xy-plane.
      @param z0    = index of the first slice of the stack in the range.
      @param depth = number of slices in the range.
  */
  public Signal(ImagePlus im, Rectangle rect, int z0, int depth) {
    this.isReal = true;
    // Only stacks fill the signal. For a single image, D stays 0 and array stays null.
    if (im.getStackSize()!=1) {
      // the d-dimensional input image is a 3D-array
      this.D = 3;
      this.N = new int[3]; this.extN = new int[3];
      this.N[0] = depth;
      this.extN[0] = this.N[0];
      this.N[1] = rect.height;
      this.extN[1] = this.N[1];
      this.N[2] = rect.width;
      this.extN[2] = 2*(this.N[2]/2+1);
      this.length = this.N[0]*this.N[1]*this.N[2];
      this.extLength = this.extN[0]*this.extN[1]*this.extN[2];
      this.array = new float[this.extLength];

      // constructing the array of the signal with mirror boundary conditions.
      int sliceArea = this.extN[2]*this.extN[1];
      int contribZ, contribYZ;
      int depthImage, heightImage, widthImage;
      depthImage =  im.getStackSize();
      widthImage = im.getWidth();
      heightImage = im.getHeight();
      int coordX, coordY, coordZ;
      for (int z=0; z<this.N[0]; z++) {
        contribZ = z*sliceArea;
        coordZ = z0+z;
        coordZ = this.mirror(coordZ,depthImage);
        // The mirrored slice index is 0-based, so 1 is added for the stack.
        ImageProcessor im_processor = im.getStack().getProcessor(coordZ+1);
        for (int y=0; y<this.N[1]; y++) {
          contribYZ = contribZ + y*this.extN[2];
          coordY = rect.y+y;
          coordY = this.mirror(coordY,heightImage);
          for (int x=0; x<this.N[2]; x++) {
            coordX = rect.x+x;
            coordX = this.mirror(coordX,widthImage);
            this.array[x+contribYZ] = im_processor.getPixelValue(coordX, coordY);
          }
        }
      }

    }
  }

  /** Return an imagePlus containing the signal.
      @param title = String containing the title of the image.
   */
  public ImagePlus get_image(String title) {
    ImagePlus result = null;
    if (this.D==2) {
      // the signal is a 2D-array
      int nx, ny;
      // A real signal shows only its N samples; any other signal shows the full padded width extN.
      if (this.isReal) {nx = this.N[1]; ny = this.N[0];}
      else {nx = this.extN[1]; ny = this.extN[0];}
      FloatProcessor im_processor = new FloatProcessor(nx,ny);
      float[] imageArray = (float[])(im_processor.getPixels());
      for (int y=0; y<ny; y++) {
        // Rows are copied one at a time because source rows are extN wide and target rows are nx
        // wide.
        System.arraycopy(this.array,y*this.extN[1],imageArray,y*nx,nx);
      }
      result = new ImagePlus(title,im_processor);
      result.getProcessor().setMinAndMax(this.getMin(),this.getMax());
      return result;
    } else if (this.D==3) {
      // the signal is a 3D-array (stack)
      int nx, ny, nz;
      if (this.isReal) {nx = this.N[2]; ny = this.N[1]; nz = this.N[0];}
      else {nx = this.extN[2]; ny = this.extN[1]; nz = this.extN[0];}
      ImageStack stack = new ImageStack(nx,ny);
      int sliceArea = this.extN[2]*this.extN[1];
      int contribZ;
      float mini = this.getMin();
      float maxi = this.getMax();
      for (int z=0; z<nz; z++) {
        ImageProcessor im_processor = new FloatProcessor(nx,ny);
        float[] imageArray = (float[])(im_processor.getPixels());
        contribZ = z*sliceArea;
        for (int y=0; y<ny; y++) {
          System.arraycopy(this.array,y*this.extN[2]+contribZ,imageArray,y*nx,nx);
        }
        im_processor.setMinAndMax(mini,maxi);
        stack.addSlice("",im_processor);
      }
      result = new ImagePlus(title,stack);
      return result;
    }
    // Returns null when D is neither 2 nor 3.
    return result;
  }

  /** Return an imagePlus containing the signal in the ROI.
      @param title = String containing the title of the image.
      @param roi   = Rectangle defining the rectangular ROI
                     inside of the signal that should be returned
                     as an ImagePlus. */
  public ImagePlus get_image(String title, Rectangle roi) {
    ImagePlus result = null;
    if (this.D==2) {
      // the signal is a 2D-array
      FloatProcessor im_processor = new FloatProcessor(roi.width,roi.height);
      float[] imageArray = (float[])(im_processor.getPixels());
      for (int y=0; y<roi.height; y++) {
        // roi is in signal coordinates with no mirroring, so it must lie inside the stored rows.
        System.arraycopy(this.array,(y+roi.y)*this.extN[1]+roi.x,imageArray,y*roi.width,roi.width);
      }
      result = new ImagePlus(title,im_processor);
      result.getProcessor().setMinAndMax(this.getMin(),this.getMax());
      return result;
    } else return result;
  }

  /** Return an imagePlus containing the signal in the ROI.
      @param title = String containing the title of the image.
      @param roi   = Rectangle defining the rectangular ROI in the
                     xy-plane inside of the signal that should be
                     included in the ImagePlus that will be returned.
      @param z0    = index of the first slice that should be included.
      @param depth = number of slices that should be included. */
  public ImagePlus get_image(String title, Rectangle roi, int z0, int depth) {
    ImagePlus result = null;
    if (this.D==3) {
      // the signal is a 3D-array (stack)
      ImageStack stack = new ImageStack(roi.width,roi.height);
      int sliceArea = this.extN[2]*this.extN[1];
      int contribZ;
      for (int z=0; z<depth; z++) {
        ImageProcessor im_processor = new FloatProcessor(roi.width,roi.height);
        float[] imageArray = (float[])(im_processor.getPixels());
        contribZ = (z+z0)*sliceArea;
        for (int y=0; y<roi.height; y++) {
          System.arraycopy(this.array,(y+roi.y)*this.extN[2]+contribZ+roi.x,imageArray,y*roi.width,roi.width);
        }
        im_processor.setMinAndMax(this.getMin(),this.getMax());
        stack.addSlice("",im_processor);
      }
      result = new ImagePlus(title,stack);
      return result;
    } else return result;
  }

  /**
   * Deep copy: the arrays are duplicated, so changes to the clone never reach this signal.
   */
  public Object clone() {
    Signal s = new Signal();
    s.isReal = this.isReal;
    s.D = this.D;
    s.length = this.length;
    s.extLength = this.extLength;
    s.array = new float[this.array.length];
    s.N = new int[this.N.length];
    s.extN = new int[this.extN.length];
    int i;
    for (i=0; i<s.extN.length; i++) s.extN[i] = this.extN[i];
    for (i=0; i<s.N.length; i++) s.N[i] = this.N[i];
    for (i=0; i<s.array.length; i++) s.array[i] = this.array[i];
    return s;
  }

  /** Implement a mirror boundary condition
   */
  private int mirror(int k, int K) {
    // Reflects without repeating the edge sample, with period 2K-2. For K=5: -1 gives 1, 5 gives
    // 3, 9 gives 1. K=1 makes the modulus zero, which throws ArithmeticException.
    if (k<0) k = -k;
    k = k%(2*K-2);
    if (k>=K) k = 2*K-2-k;
    return k;
  }

  /** [0, getMax()]=range of the image when converted to ImagePlus.
    (If the minimum and the maximum of the image are larger or smaller,
   then these values will be used). */
  private float getMin() {
    // The display range is [0,255], widened to include the data: values in [-3,100] give [-3,255].
    float min = ToolboxSignal.minimum(this);
    if (min<0) return min;
    else return 0;
  }

  private float getMax() {
    float max = ToolboxSignal.maximum(this);
    if (max>255) return max;
    else return 255;
  }

  /** Is the signal an array of real numbers. */
  public boolean isReal;

  /** Dimension of the signal. */
  public int D;

  /** Size of the signal in each dimension. */
  public int[] N;

  /** Dimension of the extended signal (in the last dimension!). */
  public int[] extN;

  /** Length of the signal (not extended). */
  public int length;

  /** Length of the extended signal. */
  public int extLength;

  /** Array containing the signal. */
  public float[] array;

}

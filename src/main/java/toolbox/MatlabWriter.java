package toolbox;

import ij.IJ;

import java.io.FileWriter;
import java.io.IOException;

public class MatlabWriter {

  /** Constructor of the class MatlabWriter
     @param path     String containing the path in which the Matlab file should be stored.
     @param filename String containing the name of the Matlab file.
   */
  public MatlabWriter(String path, String filename) {
    this.path = path; this.filename = filename;
  };
  
  /** Open the Matlab file for appending.
      @return true if the file could be opened, false otherwise.
   */
  public boolean openFile() {
    try {
      // Opens in append mode, so earlier content is kept. Path and name are joined directly, so
      // path needs its trailing separator: "out/" plus "ser" gives "out/ser.m".
      this.file = new FileWriter(this.path+this.filename+".m",true);
    } catch (IOException e) {
      IJ.error("The file \""+this.path+filename+".m\"\n"+
               "could not be opened.");
      return false;
    }
    // Each open starts with no listed arrays, so closeFile plots only the arrays added after this
    // open.
    this.activeArray = false;
    this.isFirstValue = true;
    this.variableNames = null;
    this.numberArrays = 0;
    return true;
  }

  /** Write the command for plotting to the Matlab file and close the file.
      @return true if the file could be closed, false otherwise.
   */
  public boolean closeFile() {
    // writeEnd must run before close: it ends an open array and appends the plot commands.
    this.writeEnd();
    try {
      this.file.close();
    } catch (IOException e) {
      IJ.error("The file \""+this.path+filename+".m\"\n"+
               "could not be closed.");
      return false;
    }
    return true;
  }

  /** Start a new array in the Matlab file.
      @param name of the new array.
   */
  public void newArray(String name) {
    try {
      // Ends the previous array before starting the next one.
      if (this.activeArray) this.file.write("];\n");
      String[] oldArray = this.variableNames;
      // Grows the list by one and keeps the order, which sets both the plot order and the legend
      // order.
      this.variableNames = new String[this.numberArrays+1];
      for (int i=0; i<this.numberArrays; i++) this.variableNames[i] = oldArray[i];
      this.numberArrays++;
      this.variableNames[this.numberArrays-1] = name;
      this.file.write(name+" = [");
      this.isFirstValue = true;
      this.activeArray = true;
    } catch (IOException e) {}
  }

  /** Add a value to the active array in the Matlab file.
      @param value to be added to the active array.
   */
  public boolean addValue(float value) {
    try {
      String valString = String.valueOf(value);
      // Writes nothing and returns false while no array is open.
      if (!this.activeArray) return false;
      else if (this.isFirstValue) {
        this.file.write(valString);
        this.isFirstValue = false;
      } else {
        this.file.write(", "+valString);
      }
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /** Add a comment line to the Matlab file.
      @param comment content of the comment (without "%").
   */
  public void addComment(String comment) {
    try {
      // A comment ends the open array, so addValue returns false until newArray is called again.
      if (this.activeArray) {
        this.file.write("];\n");
        this.activeArray = false;
      }
      this.file.write("\n%"+comment);
    } catch (IOException e) {}
  }

  /** Add a line of text to the Matlab file.
      @param text content to be written to the file.
   */
  public void addText(String text) {
    try {
      if (this.activeArray) {
        this.file.write("];\n");
        this.activeArray = false;
      }
      this.file.write("\n"+text);
    } catch (IOException e) {}
  }

  /** Write the command for plotting all arrays to the Matlab file. */
  private void writeEnd() {
    try {
      // if the last array is active, it should be closed.
      if (this.activeArray) {
        this.file.write("];\n");
        this.activeArray = false;
      }
      // With no arrays nothing is written, so variableNames[0] is only read when it exists.
      if (this.numberArrays > 0) {
        this.file.write("\n\n");

        this.file.write("hold on;\n");
        for (int i=0; i<this.numberArrays; i++) {
          this.file.write("plot("+this.variableNames[i]+");\n");
        }
        this.file.write("hold off;\n");
        this.file.write("\n");
        this.file.write("xlabel('iterations');\n");
        this.file.write("ylabel('SER [dB]');\n");
        // Legend entries follow plot order and are continued over lines with "...".
        this.file.write( "legend('"+this.variableNames[0]+"'");
        for (int i=1; i<this.numberArrays; i++) {
          this.file.write(", ...\n'"+this.variableNames[i]+"'");
        }
        this.file.write(");\n");
      }
    } catch (IOException e) {}
  }

  /** Write a complete array to the Matlab file.
     @param varname name of the array.
     @param array   values of the array.
   */
  public boolean writeArray(String varname, float[] array) {
    // Every value, the last included, is followed by ", ": {1,2} gives "v = [1.0, 2.0, ];". The
    // name is not added to variableNames, so this array is not plotted.
    try {
      this.file.write(varname+" = [");
      for (int k=0; k<array.length; k++) this.file.write(array[k]+", ");
      this.file.write("];\n");
    } catch (IOException e) {
      IJ.error("The array \""+varname+".m\"\n"+
               "could not be written.");
      return false;
    }
    return true;
  }
  
  /** Name of the Matlab file. */
  private String filename;
  
  /** Path in which the Matlab file is located. */
  private String path;

  /** Is printing into an array. */
  private boolean activeArray;

  /** Is it the first value that is printed into an array. */
  private boolean isFirstValue;

  /** Names of the printed arrays. */
  private String[] variableNames;
  
  /** Number of arrays stored in the file. */
  int numberArrays;

  /** Handle to the file. */
  private java.io.FileWriter file;

}

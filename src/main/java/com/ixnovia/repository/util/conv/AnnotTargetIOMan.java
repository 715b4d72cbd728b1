/*
 * Gives XMLProperties readers and writers on one fixed annotation file, turning
 * FileNotFoundException and IOException into the input and output manager trauma types. These
 * carry diag callbacks and Runtime wrappers in the same way as the converter exceptions.
 */
package com.ixnovia.repository.util.conv;

import com.ixnovia.util.xml.xmlprop.IOManager;
import com.ixnovia.util.xml.xmlprop.InputManager;
import com.ixnovia.util.xml.xmlprop.OutputManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class AnnotTargetIOMan implements IOManager {
  private final File  targetAnnot;

  /**
   * Package-private; AbstractConv creates one for each target file.
   */
  AnnotTargetIOMan(File targetAnnot) {
    this.targetAnnot = targetAnnot;
  }

  public Reader openReader() throws TargetAnnotationFileNotFound {
    try {
      // Each call opens a new reader using the platform default charset; closing it is left to the
      // caller.
      return new FileReader(targetAnnot);
    }
    catch (FileNotFoundException e) {
      throw new TargetAnnotationFileNotFound(e);
    }
  }

  public Writer openWriter() throws CannotWriteToAnnotationFile {
    try {
      // FileWriter truncates the file, so each writer replaces the whole file content rather than
      // appending to it.
      return new FileWriter(targetAnnot);
    }
    catch (IOException e) {
      throw new CannotWriteToAnnotationFile(e);
    }
  }

  public static class TargetAnnotationFileNotFound extends InputManager.IMTrauma {
    public TargetAnnotationFileNotFound(FileNotFoundException e) {
      // The message is empty; the detail is only in the cause.
      super("", e);
    }

    public interface Diag  {
      Object targetAnnotationFileNotFound(TargetAnnotationFileNotFound cause, Object ctx, FileNotFoundException rootCause );
    }

    public Object diag(Diag diag, Object ctx) {
      return diag.targetAnnotationFileNotFound(this, ctx, (FileNotFoundException) getCause());
    }

    public final class Runtime extends RuntimeException {
      public TargetAnnotationFileNotFound trauma = TargetAnnotationFileNotFound.this;
    }
  }

  public static class CannotWriteToAnnotationFile extends OutputManager.OMTrauma {
    public CannotWriteToAnnotationFile(IOException e) {
      super("", e);
    }

    public interface Diag  {
      Object cannotWriteToAnnotationFile(CannotWriteToAnnotationFile cause, Object ctx, IOException rootCause );
    }

    public Object diag(Diag diag, Object ctx) {
      return diag.cannotWriteToAnnotationFile(this, ctx, (IOException)getCause());
    }

    public final class Runtime extends RuntimeException {
      public CannotWriteToAnnotationFile trauma = CannotWriteToAnnotationFile.this;
    }
  }
}

package com.ixnovia.repository.factories.url.parser;

import java.util.Stack;

/**
 * Used when REs consumes the source buffer. The initial state is the beginning
 * of the source. The offset is always relative to the beginning of the buffer
 * (not the original source). Implement {@link CharSequence} so it can be used
 * directly as an argument to {@link java.util.regex.Pattern#matcher(CharSequence)}.
 *
 */
public class Buffer implements CharSequence {

  private final CharSequence source;

  /**
   * Stack of offsets, one per open transaction; the bottom entry is the committed position and the
   * top is the live one.
   */
  private Stack offsets = new Stack();

  private static class Entry {
    int offset;

    public Entry(int offset) {
      this.offset = offset;
    }
  }

  /**
   * Create a new instance with the whole {@code source} as buffer
   */
  public Buffer(CharSequence source) {
    this(source, 0);
  }

  
  /**
   * Create a new instance with initial offset {@code offset}
   */
  public Buffer(CharSequence source, int offset) {
    this.source = source;
    offsets.push(new Entry(offset));
  }

  
  /**
   * Original source
   */
  public CharSequence original() {
    return source;
  }
  

  /**
   * Whether the whole source has been consumed (regardless of the internal status)
   */
  public boolean isEmpty() {
    // Compares the absolute offset to the full source length, so it ignores how many save() levels
    // are open.
    return offset() == source.length();
  }

  
  /**
   * The relative offset
   */
  public int offset() {
    // Absolute index into source; charAt and subSequence add it to their arguments so the buffer
    // looks like the unconsumed tail.
    return ((Entry)offsets.peek()).offset;
  }

  
  /**
   * As per the current relative offset. Zero if fully consumed
   */
  public int length() {
    return source.length() - offset();
  }

  
  /**
   * Charat relative to the current relative offset
   */
  public char charAt(int index) {
    // With offset 3 over "abcdef", charAt(0) returns 'd'.
    return source.charAt(index + offset());
  }


  /**
   * Subsquence using relative offest for the begin and the end
   */
  public CharSequence subSequence(int start, int end) {
    return source.subSequence(start + offset(), end + offset());
  }

  
  /**
   * Consume the given number of characters, advancing the relative offset.
   */
  public void consume(int nchars) {
    ((Entry)offsets.peek()).offset += nchars;
  }

  
  /**
   * Start a parsing transaction: new relative offset will be the current one
   */
  public void save() {
    offsets.push(new Entry(offset()));
  }

  
  /**
   * End transaction successfully. The relative offset of the transaction
   * beginning will be the current relative offset
   */
  public void use() {
    // The committed offset is read before popping, since after the pop peek() returns the outer
    // entry.
    int off = offset();
    offsets.pop();
    ((Entry)offsets.peek()).offset = off;
  }

  
  /**
   * End transaction unsuccessfully. This will cancel changes, and the relative
   * offset of the transaction will be the current one
   */
  public void rollback() {
    // Discards the inner entry, so the outer offset, untouched since save(), becomes current
    // again.
    offsets.pop();
  }
}

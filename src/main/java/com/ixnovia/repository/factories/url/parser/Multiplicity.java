package com.ixnovia.repository.factories.url.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * This class (with its Kind classes) represent an instance of the GoF Strategy
 * pattern. The idea is that every Parser has a method {@link Parser#parse(Buffer)}
 * object, but it must be multiplied in some way to obtain the real parsing of
 * all the describe REs. Because of this, a {@link Runner} interfaced is called
 * using the neccessary multiplicity iterations, and multiplicity itself is
 * responsible for calling it the appropiate number of times.
 *
 */
public final class Multiplicity {

  private Multiplicity() {}

  /**
   * Implementation prototypes for regular expression multiplicities:
   * <ul>
   * <li> <code>*</code>: zero or more ({@link ZeroOrMore})
   * <li> <code>+</code>: one or more ({@link OneOrMore})
   * <li> <code>?</code>: zero or one ({@link ZeroOrOne})
   * </ul>
   * The default multiplicity should be implemented by {@link One}. Add <code>public static final Kind</code>
   * instances for easy use in external classes.
   */
  public static abstract class Kind {
    private Kind() {}

    /**
     * A null result means the whole element failed; an empty list means success with no
     * occurrences.
     */
    public abstract List runAsManyTimesAsPossible(Runner runner, Object data);
  }

  
  /**
   * Pseudo-delegated runner. Reason for this interface is that some
   * implementations of multiplicity must know when to stop. The unique method
   * under this interface will be called until it returns <code>null</code>. The
   * return value will be collected and returned back..
   *
   */
  public interface Runner {

    /**
     * Executes some internal method in order run by multiplicity constraints
     * @param data User-defined data to be passed to the runner method. In this
     *        of parsers, it is the {@link Buffer} instance.
     * @return Result of the execution. It must <b>not</b> be interpreted, but
     *         only passed by multiplicities to the callers. Returning
     *         <code>null</code> will stop the execution. This does not make
     *         sense for {@link One} multiplicity.
     */
    Object run(Object data);
  }

  
  /**
   * Run exactly once. This is a <emph>special</emph> case of multiplicity, and
   * its run will always be as follows:
   * <ul>
   * <li> If the run return <code>null</code>, return <code>null</code> as well.
   * <li> If the run return anything else, return a {@link List} with only that result.
   * </ul>
   */
  public static final class One extends Kind {
    private One() {}

    public List runAsManyTimesAsPossible(Runner runner, Object data) {
      Object result = runner.run(data);
      // A null run fails the single required occurrence, so the caller's branch fails too.
      if (result == null) return null;
      List lst = new ArrayList();
      lst.add(result);
      return lst;
    }
  }

  
  /**
   * Run as much as possible including zero times, and collecting non-null
   * return values. This will keep running until getting <code>null</code>, and
   * then the List of non-null results will be returned. This always returns a
   * result
   */
  public static final class ZeroOrMore extends Kind {
    private ZeroOrMore() {}

    public List runAsManyTimesAsPossible(Runner runner, Object data) {
      List lst = new ArrayList();

      Object result = runner.run(data);
      // Stops at the first null; a runner that matches empty text without consuming always returns
      // non-null and loops forever.
      while (result != null) {
        lst.add(result);
        result = runner.run(data);
      }

      return lst;
    }
  }
  
  
  /**
   * Run exactly zero or 1 times. Similar to {@link #ZERO_OR_MORE}, but running
   * at most once. This always returns a list, empty if the run returns
   * <code>null</code>.
   */
  public static final class ZeroOrOne extends Kind {
    private ZeroOrOne() {}

    public List runAsManyTimesAsPossible(Runner runner, Object data) {
      List lst = new ArrayList();

      Object result = runner.run(data);
      // Absence still succeeds with an empty list, which lets optional elements not break their
      // branch.
      if (result != null) lst.add(result);
      
      return lst;
    }
  }
  
  
  /**
   * Run as much as possible but at least once, and collecting not-null return
   * values. This is similar to {@link #ZERO_OR_MORE}, but if the first result
   * is <code>null</code>, <code>null</code> will be returned. Other than that,
   * the results will be collected and returned.
   */
  public static final class OneOrMore extends Kind {
    private OneOrMore() {}

    public List runAsManyTimesAsPossible(Runner runner, Object data) {
      Object result = runner.run(data);
      // Failing the first run fails the element, unlike ZeroOrMore which would return an empty
      // list.
      if (result == null) return null;
      
      List lst = new ArrayList();
      // The do-while adds the already obtained first result before asking for more.
      do {
        lst.add(result);
        result = runner.run(data);
      } while (result != null);

      return lst;
    }
  }

  // Instances
  
  public static final One ONE = new One();
  
  public static final OneOrMore ONE_OR_MORE = new OneOrMore();

  public static final ZeroOrMore ZERO_OR_MORE = new ZeroOrMore();

  public static final ZeroOrOne ZERO_OR_ONE = new ZeroOrOne();
}

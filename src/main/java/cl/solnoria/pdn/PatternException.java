/*
 * Checked exception that Pattern throws for unknown pieces, too many pieces, or too few values to
 * expand.
 */
package cl.solnoria.pdn;

public class PatternException extends Exception
{
 private static final long serialVersionUID = 1882022246444305301L;

 public PatternException() { super(); }
 public PatternException(String message) { super(message); }
 public PatternException(Throwable cause) { super(cause); }
 public PatternException(String message, Throwable cause) { super(message, cause); }
}

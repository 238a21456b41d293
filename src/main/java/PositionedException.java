/**
 * Exception with an optional source position and nested cause.
 */
public class PositionedException extends Exception
{
  protected Throwable cause;

  protected int line = -1, column = -1;

  public PositionedException(String message, SourcePosition position, 
			     Throwable t) {
    super((message!=null?message+" ":"") + 
	  (position!=null?("(position:"+position.getPositionDescription()+") "):"") +	  
	  (t!=null?("caused by: "+t):"") 
	  );
    if (position != null) {
      this.line = position.getLineNumber();
      this.column = position.getColumnNumber();
    }
    this.cause = t;
  }

  public void printStackTrace() {
    if (cause == null) {
      super.printStackTrace();
    } else {
      synchronized (System.err) {
	System.err.println(super.getMessage()+"; nested exception is:");
	cause.printStackTrace();
      }
    }
  }


}

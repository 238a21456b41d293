/**
 * A position in a parsed source, as reported in a {@link PositionedException}.
 */
public interface SourcePosition {

    String getPositionDescription();

    int getLineNumber();

    int getColumnNumber();
}

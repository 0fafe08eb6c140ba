package monitor.architecture.generic.debugger;

/**
 * The source code of the program being debugged.
 */
public class SourceCode {
}

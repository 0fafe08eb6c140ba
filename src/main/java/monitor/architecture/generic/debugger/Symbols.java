package monitor.architecture.generic.debugger;

/**
 * The symbols of the program being debugged.
 */
public class Symbols {
}

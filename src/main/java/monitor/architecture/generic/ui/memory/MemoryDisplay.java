package monitor.architecture.generic.ui.memory;

/**
 * A view that shows memory.
 */
public interface MemoryDisplay {
}

package monitor.architecture.nios2.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import monitor.misc.Tree;

/**
 * An SOPC Builder PTF system description.
 */
public class PTFFile {

	/**
	 * A section of the PTF file.
	 */
	public static class NodeInfo {
		public String getName() {
			return null;
		}

		public String getPropertyValue(String key) {
			return null;
		}

		public String getPropertyAt(String path) {
			throw new IllegalArgumentException(path);
		}

		public List<Tree.Node<NodeInfo>> getChildNodesOfType(String type) {
			return new ArrayList<Tree.Node<NodeInfo>>();
		}

		public List<Tree.Node<NodeInfo>> getNodeAt(String path) {
			return new ArrayList<Tree.Node<NodeInfo>>();
		}
	}

	/**
	 * Thrown when a PTF file is not in the expected form.
	 */
	@SuppressWarnings("serial")
	public static class ParseException extends Exception {
		public ParseException(String msg) {
			super(msg);
		}
	}

	public PTFFile(String fileName) throws IOException, ParseException {
		throw new ParseException("Not supported.");
	}

	public String getFileName() {
		return null;
	}

	public Tree<NodeInfo> getTree() {
		return null;
	}

	public Tree.Node<NodeInfo> getSystemNode() {
		return null;
	}

	public String getPropertyAt(String path) {
		throw new IllegalArgumentException(path);
	}

	public List<Tree.Node<NodeInfo>> getNodeAt(String path) {
		return new ArrayList<Tree.Node<NodeInfo>>();
	}
}

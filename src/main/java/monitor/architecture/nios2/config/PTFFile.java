package monitor.architecture.nios2.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import monitor.misc.Tree;

/**
 * An SOPC Builder PTF system description, parsed into a tree of sections. A section is written
 * {@code TYPE name { ... }} or {@code TYPE { ... }} and holds {@code key = "value";} assignments and
 * nested sections. Paths name a node by steps separated by {@code \}, each step {@code TYPE name}
 * or {@code TYPE} (any name); a property path ends in the key.
 */
public class PTFFile {

	/**
	 * A section of the PTF file: its type, name, properties and child sections.
	 */
	public static class NodeInfo {
		private final String type;
		private final String name;
		private final Map<String, String> properties = new LinkedHashMap<String, String>();
		private Tree.Node<NodeInfo> node;

		public NodeInfo(String type, String name) {
			this.type = type;
			this.name = name;
		}

		public String getType() {
			return type;
		}

		/**
		 * Returns the section's name, or null if it has none.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the value assigned to the key in this section, or null if there is none.
		 */
		public String getPropertyValue(String key) {
			return properties.get(key);
		}

		/**
		 * Returns the value of the property at the path below this section.
		 *
		 * @throws IllegalArgumentException if no section on the path holds the key
		 */
		public String getPropertyAt(String path) {
			int sep = path.lastIndexOf('\\');
			String key = path.substring(sep + 1);
			List<Tree.Node<NodeInfo>> nodes = (sep < 0) ? singleton(node) : getNodeAt(path.substring(0, sep));
			for (Tree.Node<NodeInfo> n : nodes) {
				String value = n.value.getPropertyValue(key);
				if (value != null) {
					return value;
				}
			}
			throw new IllegalArgumentException("PTF property '" + path + "' not found.");
		}

		/**
		 * Returns the child sections of the given type.
		 */
		public List<Tree.Node<NodeInfo>> getChildNodesOfType(String type) {
			List<Tree.Node<NodeInfo>> result = new ArrayList<Tree.Node<NodeInfo>>();
			for (Tree.Node<NodeInfo> child : node.children) {
				if (child.value.type.equals(type)) {
					result.add(child);
				}
			}
			return result;
		}

		/**
		 * Returns the sections at the path below this section.
		 */
		public List<Tree.Node<NodeInfo>> getNodeAt(String path) {
			List<Tree.Node<NodeInfo>> nodes = singleton(node);
			for (String step : path.split("\\\\")) {
				int space = step.indexOf(' ');
				String stepType = (space < 0) ? step : step.substring(0, space);
				String stepName = (space < 0) ? null : step.substring(space + 1);
				List<Tree.Node<NodeInfo>> next = new ArrayList<Tree.Node<NodeInfo>>();
				for (Tree.Node<NodeInfo> n : nodes) {
					for (Tree.Node<NodeInfo> child : n.value.getChildNodesOfType(stepType)) {
						if (stepName == null || stepName.equals(child.value.name)) {
							next.add(child);
						}
					}
				}
				nodes = next;
			}
			return nodes;
		}

		private static List<Tree.Node<NodeInfo>> singleton(Tree.Node<NodeInfo> node) {
			List<Tree.Node<NodeInfo>> list = new ArrayList<Tree.Node<NodeInfo>>();
			list.add(node);
			return list;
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

	private String fileName;
	private Tree<NodeInfo> tree;

	/**
	 * Reads and parses the PTF file.
	 *
	 * @throws IOException if the file cannot be read
	 * @throws ParseException if the file is not a PTF file with a SYSTEM section
	 */
	public PTFFile(String fileName) throws IOException, ParseException {
		this.fileName = new File(fileName).getAbsolutePath();
		tree = parse(new String(Files.readAllBytes(Paths.get(fileName))));
		if (getSystemNode() == null) {
			throw new ParseException("No SYSTEM section in " + fileName + ".");
		}
	}

	public String getFileName() {
		return fileName;
	}

	public Tree<NodeInfo> getTree() {
		return tree;
	}

	/**
	 * Returns the first SYSTEM section.
	 */
	public Tree.Node<NodeInfo> getSystemNode() {
		List<Tree.Node<NodeInfo>> systems = tree.getRootNode().value.getChildNodesOfType("SYSTEM");
		return systems.isEmpty() ? null : systems.get(0);
	}

	/**
	 * Returns the value of the property at the path from the top of the file.
	 *
	 * @throws IllegalArgumentException if the property is not there
	 */
	public String getPropertyAt(String path) {
		return tree.getRootNode().value.getPropertyAt(path);
	}

	/**
	 * Returns the sections at the path from the top of the file.
	 */
	public List<Tree.Node<NodeInfo>> getNodeAt(String path) {
		return tree.getRootNode().value.getNodeAt(path);
	}

	private static Tree<NodeInfo> parse(String text) throws ParseException {
		NodeInfo rootInfo = new NodeInfo("", null);
		Tree<NodeInfo> tree = new Tree<NodeInfo>(rootInfo);
		rootInfo.node = tree.getRootNode();
		Tree.Node<NodeInfo> current = tree.getRootNode();
		// A section whose header has been read but whose '{' has not.
		Tree.Node<NodeInfo> pending = null;
		int pos = 0;
		int len = text.length();

		while (true) {
			// Skip white space and comments
			while (pos < len && (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == '#')) {
				if (text.charAt(pos) == '#') {
					while (pos < len && text.charAt(pos) != '\n') {
						pos++;
					}
				} else {
					pos++;
				}
			}
			if (pos >= len) {
				break;
			}
			char ch = text.charAt(pos);
			if (ch == '{') {
				if (pending == null) {
					throw new ParseException("Unexpected '{' at " + lineOf(text, pos) + ".");
				}
				current = pending;
				pending = null;
				pos++;
			} else if (ch == '}') {
				if (pending != null || current.parent == null) {
					throw new ParseException("Unexpected '}' at " + lineOf(text, pos) + ".");
				}
				current = current.parent;
				pos++;
			} else {
				int start = pos;
				while (pos < len && " \t\r\n={}".indexOf(text.charAt(pos)) < 0) {
					pos++;
				}
				String word = text.substring(start, pos);
				while (pos < len && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t')) {
					pos++;
				}
				if (pending != null) {
					throw new ParseException("Section without '{' before " + lineOf(text, start) + ".");
				}
				if (pos < len && text.charAt(pos) == '=') {
					// key = "value";  or  key = value;
					pos++;
					while (pos < len && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t')) {
						pos++;
					}
					String value;
					if (pos < len && text.charAt(pos) == '"') {
						int close = text.indexOf('"', pos + 1);
						if (close < 0) {
							throw new ParseException("Unterminated string at " + lineOf(text, pos) + ".");
						}
						value = text.substring(pos + 1, close);
						pos = close + 1;
						while (pos < len && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t')) {
							pos++;
						}
					} else {
						int semi = pos;
						while (semi < len && text.charAt(semi) != ';' && text.charAt(semi) != '\n') {
							semi++;
						}
						value = text.substring(pos, semi).trim();
						pos = semi;
					}
					if (pos >= len || text.charAt(pos) != ';' || current.parent == null) {
						throw new ParseException("Invalid assignment at " + lineOf(text, start) + ".");
					}
					pos++;
					current.value.properties.put(word, value);
				} else {
					// TYPE name: the rest of the line up to a '{'
					int end = pos;
					while (end < len && text.charAt(end) != '\n' && text.charAt(end) != '{') {
						end++;
					}
					String name = text.substring(pos, end).trim();
					NodeInfo info = new NodeInfo(word, (name.length() > 0) ? name : null);
					pending = current.addChild(info);
					info.node = pending;
					pos = end;
				}
			}
		}
		if (pending != null || current.parent != null) {
			throw new ParseException("Unexpected end of file: a section is not closed.");
		}
		return tree;
	}

	private static String lineOf(String text, int pos) {
		int line = 1;
		for (int i = 0; i < pos; i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		return "line " + line;
	}
}

package monitor.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of values with one root node.
 */
public class Tree<T> {

	/**
	 * A node holding a value and its child nodes.
	 */
	public static class Node<T> {
		public T value;
		public Node<T> parent;
		public final List<Node<T>> children = new ArrayList<Node<T>>();

		public Node(T value) {
			this.value = value;
		}

		/**
		 * Appends a child node holding the value and returns it.
		 */
		public Node<T> addChild(T childValue) {
			Node<T> child = new Node<T>(childValue);
			child.parent = this;
			children.add(child);
			return child;
		}
	}

	private Node<T> rootNode;

	public Tree(T rootValue) {
		rootNode = new Node<T>(rootValue);
	}

	public Node<T> getRootNode() {
		return rootNode;
	}
}

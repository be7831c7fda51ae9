/*
 * Node with four neighbour links, a visited flag and an int key; the constructor stores the key
 * with all links null.
 */
package ui.game.battle;

public final class TreeNode {
	TreeNode left;

	TreeNode right;

	TreeNode up;

	TreeNode down;

	boolean visited;

	int key;

	public TreeNode(int n) {
		left = null;
		right = null;
		up = null;
		down = null;
		visited = false;
		key = 0;
		this.key = n;
	}
}

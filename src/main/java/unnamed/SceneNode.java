package unnamed;

import java.util.Vector;

/**
 * A positioned node of the scene. Children keep absolute coordinates: adding one moves it by this
 * node's position, and moving or hiding this node moves or hides its children too.
 */
public class SceneNode
{
	protected int x, y;
	protected boolean visible = true;
	private Vector children;

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public void setPosition(int x, int y)
	{
		// The same offset is applied to the children so they keep their place relative to this
		// node.
		int dx = x - this.x;
		int dy = y - this.y;
		this.x = x;
		this.y = y;
		moveChildren(dx, dy);
	}

	public void setX(int x)
	{
		setPosition(x, this.y);
	}

	/**
	 * Does not go through setPosition, because AnimatedText.setY shifts its own clip after this.
	 */
	public void setY(int y)
	{
		int dy = y - this.y;
		this.y = y;
		moveChildren(0, dy);
	}

	private void moveChildren(int dx, int dy)
	{
		if (children != null)
		{
			for (int i = 0; i < children.size(); i++)
			{
				SceneNode child = (SceneNode) children.elementAt(i);
				// This recurses, so grandchildren move through the child's own setPosition.
				child.setPosition(child.x + dx, child.y + dy);
			}
		}
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		// This overwrites every child's visibility: showing a node shows even a child hidden
		// before.
		this.visible = visible;
		if (children != null)
		{
			for (int i = 0; i < children.size(); i++)
			{
				((SceneNode) children.elementAt(i)).setVisible(visible);
			}
		}
	}

	public void addChild(SceneNode child)
	{
		if (children == null)
		{
			children = new Vector();
		}
		children.addElement(child);
		// The child's current coordinates count as an offset from this node. Adding the same child
		// twice lists it twice and moves it twice.
		child.setPosition(child.x + x, child.y + y);
	}

	public void removeChild(SceneNode child)
	{
		if (children != null)
		{
			// The child keeps its absolute position after removal.
			children.removeElement(child);
		}
	}

	public Vector getChildren()
	{
		return children;
	}

	public void paint(GraphicsContext g)
	{
	}

	public void release()
	{
		// Children are dropped without being released themselves.
		children = null;
	}

	public boolean isDepthChanged()
	{
		return false;
	}

	public void clearDepthChanged()
	{
	}

	public int getDepth()
	{
		return 0;
	}
}

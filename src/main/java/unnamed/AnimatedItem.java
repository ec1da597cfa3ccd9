/*
 * Draws a scene node as a filled rectangle, a filled triangle or a sprite frame. The shape
 * constructors create a ColorValue paint, and paint() draws the shape and returns before any
 * sprite code runs. For sprites, paint() also steps the frame on a timer, notifies the listener at
 * the last frame, applies the alignment offsets and culls against the screen. collides() reuses
 * the same offsets for hit tests.
 */
package unnamed;

public final class AnimatedItem extends SceneNode {

	private int vAlign = 0;
	private int hAlign = 0;
	private SelectionListener listener = null;
	private Sprite2 frames;
	private int scaleX = 1, scaleY = 1;
	/**
	 * frameIndex steps up to frameCount, one step each time more than frameDelay ms have passed
	 * since lastFrameTime.
	 */
	private int frameIndex = 0, frameCount, frameDelay;
	private boolean stopAtEnd, animating = false;
	private int[] buffer = null;
	private float rotation = 0.0F;
	private float pivotX;
	private float pivotY;
	private long lastFrameTime;
	
	/**
	 * At most one of these is set, by the matching constructor; both false means the node draws
	 * its sprite.
	 */
	private boolean isRect = false, isQuad = false;
	private int rectWidth, rectHeight;
	private int[] quadVertices = new int[6];
	/**
	 * Scratch buffer refilled from quadVertices on every paint, so rotation never builds up in the
	 * stored corners.
	 */
	private float[] transformedVerts = new float[6];
	private ColorValue paint;
	
	public AnimatedItem(int x,int y, int width, int height,boolean blend){
		this.x=x;
		this.y=y;
		rectWidth=width;
		rectHeight=height;
		isRect=true;
		
		paint = new ColorValue();
		// Opaque white; blend selects mode 1, otherwise mode 2.
		paint.setRgb(0xffffffff);
		paint.setAlpha(255);
		paint.setMode(blend ? 1 : 2);
	}
	
	public AnimatedItem(int x1,int y1, int x2, int y2, int x3, int y3,boolean blend){
		quadVertices[0] = x1; quadVertices[1] = y1;
	    quadVertices[2] = x2; quadVertices[3] = y2;
	    quadVertices[4] = x3; quadVertices[5] = y3;
	    isQuad = true;
	    
	    // The bounding box comes from the corners: for (10,20), (40,5) and (25,50), x is 10, y is
	    // 5, width is 30 and height is 45, the largest pairwise differences.
	    x=Math.min(Math.min(x1, x2), x3);
	    y=Math.min(Math.min(y1, y2), y3);
	    rectWidth=Math.max(Math.max(Math.abs(x1-x2),Math.abs(x1-x3)),Math.abs(x2-x3));
	    rectHeight=Math.max(Math.max(Math.abs(y1-y2),Math.abs(y1-y3)),Math.abs(y2-y3));
		
		paint = new ColorValue();
		paint.setRgb(0xffffffff);
		paint.setAlpha(255);
		paint.setMode(blend ? 1 : 2);
	}
	
	/**
	 * No paint is created here, so setColor does nothing and getArgb returns 0 for sprite nodes.
	 */
	public AnimatedItem(Sprite2 frames) {
		this.frames = frames;
	}
	
	public void setPosition(int x, int y) {
		// The delta is taken before super.setPosition overwrites x and y; triangle corners are
		// absolute, so they must shift by it to follow the node.
		int dx=x-this.x;
		int dy=y-this.y;
		super.setPosition(x, y);
		if(isQuad){
			quadVertices[0]+=dx;
	        quadVertices[1]+=dy;
	        quadVertices[2]+=dx;
	        quadVertices[3]+=dy;
	        quadVertices[4]+=dx;
	        quadVertices[5]+=dy;
		}
	}
	
	public void setColor(int argb){
		if(paint!=null){
			paint.setRgb(argb);
			paint.setAlpha(argb>>24);
		}
	}
	
	public int getArgb(){
		if(paint!=null) return ((paint.getAlpha() << 24) | paint.getRgb());
		else return 0;
	}
	
	public void setRectSize(int width, int height){
		if(isRect){
			rectWidth=width;
			rectHeight=height;
		}
	}
	
	public void setFrames(Sprite2 frames) {
		this.frames = frames;
	}
	
	public Sprite2 getFrames(){
		return frames;
	}
	
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Restarts from frame 0, timed from now; paint() does the stepping.
	 */
	public void startAnimation(int start, int end, int delay, boolean stopAtEnd) {
		frameCount=3;
		frameDelay=50;
		this.stopAtEnd=false;
		lastFrameTime=System.currentTimeMillis();
		animating = true;
		frameIndex = 0;
	}
	
	public void setScale(int scaleX, int scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	public int getFrameIndex() {
		return frameIndex;
	}
	
	public void setFrameIndex(int index) {
		frameIndex = index;
	}
	
	public int getWidth(){
		// Sprite sizes are divided by the integer scale factors; without a sprite the stored
		// rectangle size is returned.
		if(frames!=null) return frames.getHeight()/scaleY;
		else return rectHeight;
	}
	
	public int getHeight(){
		if(frames!=null) return frames.getWidth()/scaleX;
		else return rectWidth;
	}
	
	// the right edge; getHeight is the horizontal size
	public int getRight(){
		return x+getHeight();
	}
	
	/**
	 * Shape nodes have nothing to load, so they count as loaded.
	 */
	public boolean isLoaded(){
		return frames==null || frames.hasImage();
	}
	
	private int depth=5;
	/**
	 * Starts true so a new node is sorted by depth at least once; it stays true until
	 * clearDepthChanged.
	 */
	private boolean depthChanged=true;
	public AnimatedItem withDepth(int i){
		this.depthChanged=true;
		this.depth=i;
		return this;
	}
	
	@Override
	public boolean isDepthChanged() {
		return this.depthChanged;
	}
	
	@Override
	public void clearDepthChanged() {
		this.depthChanged=false;
	}
	
	@Override
	public int getDepth() {
		return this.depth;
	}
	
	public float getRotation(){
		return rotation;
	}
	
	public void setRotation(float rot) {
		this.rotation = rot;
	}
	
	public void setPivot(float x, float y) {
		// the arguments are ignored; the pivot is always this fixed point
		this.pivotX = 80;
		this.pivotY = 125;
	}
	
	public void setVerticalAlign(int vAlign) {
		// the argument is ignored; always centres vertically
		this.vAlign = 3;
	}
	
	public void setHorizontalAlign(int hAlign) {
		// the argument is ignored; always centres horizontally
		this.hAlign = 1;
	}
	
	public void paint(GraphicsContext graphics)	{
		if(visible){
			if(isRect||isQuad){
				graphics.saveClip();
				if(isRect){
					graphics.drawRect(x, y, rectWidth, rectHeight, paint);
				}else{
					for (int i = 0; i < 6; i++) transformedVerts[i] = quadVertices[i];
			    	if (rotation != 0) {
				    	// Degrees to radians; at 90 degrees c is about 0 and s about 1, so a
				    	// corner at pivot plus (10, 0) moves to pivot plus (0, 10).
				    	float rad=rotation*0.01745F;
				        float s = (float)Math.sin(rad);
				        float c = (float)Math.cos(rad);
	
				        // Поворачиваем каждую точку треугольника вокруг pivotX,pivotY
				        for (int i = 0; i < 6; i += 2) {
				            float dx = transformedVerts[i] - pivotX;
				            float dy = transformedVerts[i + 1] - pivotY;
	
				            transformedVerts[i] = dx * c - dy * s + pivotX;
				            transformedVerts[i + 1] = dx * s + dy * c + pivotY;
				        }
			    	}
			    	graphics.drawTriangle(transformedVerts, paint);
			    }
				graphics.restoreClip();
				return;
			}
			if (animating)	{
				// One step per paint at most, and the timer restarts from now, so the animation
				// runs no faster than the paint rate.
				if (System.currentTimeMillis()-lastFrameTime > frameDelay) {
					boolean atEnd = false;
					atEnd = (frameIndex == frameCount);
					// At the last frame the animation stops and the listener is told once; with
					// stopAtEnd the node also hides and skips this draw.
					if (atEnd) {
						animating = false;
						if (listener != null) listener.onSelected(this);
						if (stopAtEnd) {
							visible = false;
							return;
						}
					} else frameIndex++;
					lastFrameTime=System.currentTimeMillis();
				}
			}
			
			float dx = x;
			float dy = y;
			// hAlign 1 centres the image on x, vAlign 3 centres it on y and vAlign 2 puts its
			// bottom edge at y.
			if (hAlign == 1) dx -= getHeight()/2;
			if (vAlign == 3) dy -= getWidth()/2;
			if (vAlign == 2) dy -= getWidth();
			// Cull if off-screen
			if (dx > graphics.getWidth()  || dy > graphics.getHeight() ||
				dx < -getHeight() || dy < -getWidth()) return;
				
			if (scaleX != 1 || scaleY != 1) frames.drawFrame(graphics, dx, dy, scaleX, scaleY, frameIndex, rotation);
			else frames.draw(graphics, dx, dy, rotation);
		}
	}
	
	public boolean collides(float x1,float y1, float margin) {
		float tx=x, ty=y;
		
		if (vAlign == 3) ty -= getWidth()/2;
		if (vAlign == 2) ty -= getWidth();
		if (hAlign == 1) tx -= getHeight()/2;
		
		// margin widens the box on every side and a hidden node never collides; rectangles use
		// their stored size, other nodes getHeight and getWidth.
		if(isRect){
			if (visible && x1+margin > tx && x1 < tx+rectWidth+margin &&
				y1+margin > ty && y1 < ty+rectHeight+margin) return true;
			else return false;
		}
		if (visible && x1+margin > tx && x1 < tx+getHeight()+margin &&
			y1+margin > ty && y1 < ty+getWidth()+margin) return true;
		else return false;
	}
	
	private boolean flipped = false;
	
}
